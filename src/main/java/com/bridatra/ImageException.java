/*
 * Final checked exception with an optional message and no extra fields.
 */
package com.bridatra;

public final class ImageException extends Exception {

    public ImageException() {

    }

    public ImageException(String message) {
        super(message);
    }
}
