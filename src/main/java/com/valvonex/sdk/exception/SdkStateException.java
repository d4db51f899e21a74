package com.valvonex.sdk.exception;

import com.valvonex.sdk.Reason;

/**
 * This exception class is raised for SDK state errors.
 */
public final class SdkStateException extends SdkException {
    /**
     * The reason is always INVALID_STATE, so callers supply only the message.
     */
    public SdkStateException(String message) {
        super(Reason.INVALID_STATE, message);
    }
}
