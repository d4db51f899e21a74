package com.garrotor.advert.payload;

/**
 * Limit-ad-tracking state of the device: whether the user limited ad tracking, the source of the
 * device id ("g" Google advertising id, "gr" Google id with tracking limited, "v" the SDK's own
 * id) and the id itself.
 */
public class LatInfo {
    /**
     * Public fields with no defaults beyond false and null.
     */
    public boolean latEnabled;
    public String source;
    public String deviceId;
}
