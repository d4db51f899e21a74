package com.bridatra;

/**
 * Checked exception with an optional message.
 */
public final class NetworkException extends Exception {

    public NetworkException() {

    }

    public NetworkException(String message) {
        super(message);
    }
}
