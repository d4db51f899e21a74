/*
 * Final checked exception; it adds nothing beyond an optional message.
 */
package com.bridatra;

public final class FeedException extends Exception {

    public FeedException() {

    }

    public FeedException(String message) {
        super(message);
    }
}
