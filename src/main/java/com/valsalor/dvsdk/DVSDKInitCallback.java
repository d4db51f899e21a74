package com.valsalor.dvsdk;

/**
 * Told when the SDK has its bootstrap data and has started looking for ads.
 */
public interface DVSDKInitCallback {
    void initFinished();
}
