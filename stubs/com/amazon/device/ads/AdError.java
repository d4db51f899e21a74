// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads), which cannot be had here:
// only the members the app calls. There is no bid server, so every bid request fails.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode { NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
