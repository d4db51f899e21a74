/*
 * Checked SDK exception for tasks, built either from a reason and message or by copying both from
 * a TaskResult.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.exception.SdkException;

public final class TaskException extends SdkException {

    public TaskException(Reason reason, String message) {

        super(reason, message);
    }

    public TaskException(TaskResult result) {

        this(result.reason, result.message);
    }
}
