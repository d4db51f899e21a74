/*
 * Throwable that carries a message plus an integer status code, which callers read back through
 * getStatusCode.
 */
package com.elnezo.cuebiqsdk.api;

public class BeApiException extends Throwable {

    private final int mStatusCode;

    public BeApiException(String detailMessage, int statusCode) {
        super(detailMessage);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
