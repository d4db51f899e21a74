package com.valvonex.sdk.exception;

import com.valvonex.sdk.Reason;

/**
 * This is the parent class for SDK-specific exceptions.  Each exception carries a Reason
 * describing the error.
 */
public  class SdkException extends Exception {
    /**
     * The error code for this exception, a member of the Reason enum.
     */
    public Reason reason;

    /**
     * The reason is stored without a check, so a null reason stays null. The message is available
     * through getMessage().
     */
    public SdkException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }
}
