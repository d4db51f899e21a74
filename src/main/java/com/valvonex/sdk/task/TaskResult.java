/*
 * Holds a task outcome: a status code from TaskStatus plus either a result value or a failure
 * reason and message, made through the success, failure and pending factories.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;

public final class TaskResult<T> {

    int status = 0;

    public T result = null;
    public String message = null;
    public Reason reason;

    /**
     * Package-private, so code outside the task package gets instances only from the factories.
     */
    TaskResult(int status, T result, Reason reason, String message) {

        this.status = status;
        this.result = result;
        this.reason = reason;
        this.message = message;
    }

    public static <T> TaskResult<T> success(T result) {

        return new TaskResult<T>(TaskStatus.SUCCESS, result, null, null);
    }

    public static TaskResult failure(Reason reason, String message) {

        return new TaskResult<>(TaskStatus.FAILURE, null, reason, message);
    }

    public static TaskResult pending() {

        return new TaskResult<>(TaskStatus.PENDING, null, null, null);
    }

    public boolean isSuccess() {

        return status == TaskStatus.SUCCESS;
    }
}
