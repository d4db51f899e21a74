package com.bridatra;

/**
 * Checked exception with an optional message.
 */
public final class ShareException extends Exception {

    public ShareException() {

    }

    public ShareException(String message) {
        super(message);
    }
}
