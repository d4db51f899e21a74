package com.bridatra;

/**
 * Checked exception with an optional message.
 */
public final class LoginException extends Exception {

    public LoginException() {

    }

    public LoginException(String message) {
        super(message);
    }
}
