/*
 * A checked exception with an optional message and nothing else.
 */
package com.bridatra.media;

public final class TaskException extends Exception {
    public TaskException() {
    }

    public TaskException(String message) {
        super(message);
    }
}
