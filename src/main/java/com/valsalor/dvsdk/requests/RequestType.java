/*
 * Lists the kinds of request, and fromInt maps an integer onto a constant by its position in the
 * declaration.
 */
package com.valsalor.dvsdk.requests;

public enum RequestType {
    BootstrapRequest,
    VisitRequest,
    MeasureRequest,
    ViewedRequest,
    MuteRequest,
    PauseRequest,
    BucketsRequest,
    ErrorRequest,
    SyncOperation,
    BucketsVideoRequest,
    VideoRequest;

    /**
     * Only values 1 to 7 are matched by ordinal, for example 3 gives ViewedRequest. Anything else
     * gives VisitRequest: 0 does not give BootstrapRequest, and 8 does not give SyncOperation.
     */
    public static RequestType fromInt(int value) {
        RequestType result = RequestType.VisitRequest;
        if (value > 0 && value <= 7) {
            for (RequestType requestType : RequestType.values()) {
                if (value == requestType.ordinal()) {
                    result = requestType;
                    break;
                }
            }
        }

        return result;
    }
}
