package com.garrotor.advert;

/**
 * An error that kept an ad from loading. The cause tells what went wrong.
 */
public class AdError {

    public enum Error {
        NETWORK_ERROR,
        BAD_RESPONSE,
        INVALID_REQUEST,
        CANCELED,
        INTERNAL_ERROR
    }

    private final Error error;
    private final Throwable cause;

    public AdError(Error error, Throwable cause) {
        this.error = error;
        // A null cause is replaced by an exception carrying the error's name, so getCause and
        // toString never meet null.
        this.cause = cause != null ? cause : new Exception(String.valueOf(error));
    }

    public Error getError() {
        return error;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return error + ": " + cause.getMessage();
    }
}
