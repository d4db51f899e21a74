package com.valsalor.dvsdk;

/**
 * Video ad events reported to the app for the ad id given with adLoaded.
 */
public interface DVCallback {
    void onAdVideoImpression(String adId);

    void onAdVideoMeasured(String adId);

    void onAdVideoViewed(String adId);
}
