package com.bridatra;

/**
 * Checked exception with an optional message.
 */
public final class TimelineException extends Exception {

    public TimelineException() {

    }

    public TimelineException(String message) {
        super(message);
    }
}
