package com.valsalor.dvsdk;

/**
 * Thrown when the SDK is used in a way it cannot work with.
 */
public class DVException extends RuntimeException {
    /**
     * This is unchecked, so callers are not forced to catch it.
     */
    public DVException(String message) {
        super(message);
    }
}
