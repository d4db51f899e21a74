// Stand-in for Google Mobile Ads (com.google.android.gms.ads; play-services-ads is not served here):
// only the members the app and the ad SDK adapters call. There is no ad server, so no ad fills.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;
    private final LoadAdError cause;

    public LoadAdError(int code, String message, LoadAdError cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public LoadAdError getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
