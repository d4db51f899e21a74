/*
 * Declares how each request URL is built from the values it carries. Bootstrap and visit URLs
 * start from the api key, while every later event URL starts from the impression id. Most event
 * URLs also carry longitude, latitude and four sums: intersection and viewability, each split into
 * portrait and landscape. setBootstrapData hands over the bootstrap response, and fetchAdvertising
 * takes no arguments.
 */
package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * Builds the URLs of the SDK's requests.
 */
public interface RequestUrlBuilder {
    void fetchAdvertising();

    void setBootstrapData(BootstrapData bootstrapData);

    String buildBootstrapUrl(String apiKey);

    String buildVisitUrl(String apiKey, String intersection, String winName, int winState, boolean jse, double longitude, double latitude, String businessDimensions, String origin);

    String buildMeasuredUrl(String impressionId, float bannerWidth, float bannerHeight, String businessDimensions, long ismms, double longitude, double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum);

    String buildMuteUrl(String impressionId, String businessDimensions, double longitude, double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum);

    String buildStartUrl(String impressionId, String businessDimensions, double longitude, double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum);

    String buildPauseUrl(String impressionId, String businessDimensions, double longitude, double latitude, long intersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum);

    String buildViewedUrl(String impressionId, long startTime, long measuredTime, double longitude, double latitude, long inetersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum, boolean measuredStatus);

    /**
     * buckets is passed as an array of counts per bucket index, together with the measured time.
     */
    String buildBucketsUrl(String impressionId, long measuredTime, long buckets[], double longitude, double latitude, long inetersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum);

    /**
     * The video variant adds a content id, one adBucket value and the business dimensions on top
     * of the buckets array.
     */
    String buildVideoBucketsUrl(String impressionId, int contentId, long measuredTime, long buckets[], long adBucket, String businessDimensions, double longitude, double latitude, long inetersectionPortraitSum, long intersectionLandscapeSum, long viewabilityPortraitSum, long viewabilityLandscapeSum);

    /**
     * The sync URL pairs this impression id with a second id, compImpId.
     */
    String buildSyncUrl(String impressionId, String compImpId, double longitude, double latitude);

    String buildErrorUrl(String impressionId, long hems, String reason, double longitude, double latitude);
}
