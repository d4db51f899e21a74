// Stand-in for the AppLovin MAX SDK (com.applovin), which cannot be had here: only the members the
// app and the Valvonex custom events call. MAX's own ads never fill (see MaxAdView).
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxError;

public class MaxAdapterError implements MaxError {
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5202, "Invalid configuration");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No fill");

    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{code=" + code + ", message=" + message + "}";
    }
}
