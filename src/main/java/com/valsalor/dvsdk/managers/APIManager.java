package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

/**
 * API operations manager interface.
 */
public interface APIManager {

    /**
     * Executes the bootstrap request.
     *
     * @param apiKey  An alphanumeric string found either in the ad tag loading the JavaScript bundle,
     *                or within the connector IDs of the JavaScript bundle.
     * @param callback An optional callback to be invoked once the bootstrap request has been processed.
     */
    void executeBootstrapRequest(String apiKey, BootstrapRequestCallback callback);

    /**
     * Executes the visit request.
     *
     * @param apiKey                 An alphanumeric string found either in the ad tag loading the JavaScript bundle,
     *                               or within the connector IDs of the JavaScript bundle.
     * @param requestedWebView       The embedded web view (if found).
     * @param adIdHashCode           The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param currentActivity        The activity that is currently in the foreground.
     * @param visitRequestCallback   The visit request callback.
     * @param webViewsFoundCount     Number of web views found in the ad hierarchy.
     * @param fullImpressionId       Full imp Id.
     */
    void executeVisitRequest(String apiKey,
                             WeakReference<WebView> requestedWebView,
                             Integer adIdHashCode,
                             WeakReference<Activity> currentActivity,
                             VisitRequestCallback visitRequestCallback,
                             int webViewsFoundCount,
                             String fullImpressionId);

    /**
     * Executes the measured request.
     *
     * @param adIdHashCode          The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param viewablePercent       The viewable percent.
     * @param fullImpressionId      Full imp Id.
     * @param measuredEventType           viewability event type
     */
    void executeMeasuredRequest(Integer adIdHashCode,
                                float viewablePercent,
                                float bucketsViewablePercentValue,
                                String fullImpressionId,
                                long measuredEventType,
                                long viewabilityCounter,
                                long viewabilityInterval,
                                long viewStandard);

    /**
     * Executes the viewed request.
     *
     * @param adIdHashCode                  The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param viewablePortraitAccumulation  Viewable portrait orientation accumulation.
     * @param viewableLandscapeAccumulation Viewable landscape orientation accumulation.
     * @param totalPortraitAccumulation     Total portrait orientation accumulation
     * @param totalLandscapeAccumulation    Total landscape orientation accumulation
     * @param isNative                      Whether the ad was found as a native ad
     */
    void executeViewedRequest(Integer adIdHashCode,
                              long viewablePortraitAccumulation,
                              long viewableLandscapeAccumulation,
                              long totalPortraitAccumulation,
                              long totalLandscapeAccumulation,
                              boolean isNative);

    /**
     * Executes the display buckets request.
     *
     * @param adIdHashCode           The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param viewabilityBuckets            The buckets array.
     * @param viewablePortraitAccumulation  Viewable portrait orientation accumulation.
     * @param viewableLandscapeAccumulation Viewable landscape orientation accumulation.
     * @param totalPortraitAccumulation     Total portrait orientation accumulation
     * @param totalLandscapeAccumulation    Total landscape orientation accumulation
     */
    void executeDisplayBucketsRequest(Integer adIdHashCode,
                                      long[] viewabilityBuckets,
                                      long viewablePortraitAccumulation,
                                      long viewableLandscapeAccumulation,
                                      long totalPortraitAccumulation,
                                      long totalLandscapeAccumulation);

    /**
     * Executes the video buckets request.
     *
     * @param adIdHashCode           The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param viewabilityBuckets            The buckets array.
     * @param fullImpressionId              VS detected or OM passed parameters.
     * @param type                          The type of buckets.
     * @param viewablePortraitAccumulation  Viewable portrait orientation accumulation.
     * @param viewableLandscapeAccumulation Viewable landscape orientation accumulation.
     * @param totalLandscapeAccumulation    Total landscape orientation accumulation
     * @param viewStatus                    video viewability status
     */
    void executeVideoBucketsRequest(Integer adIdHashCode,
                                    long[] viewabilityBuckets,
                                    long totalPortraitAccumulation,
                                    String fullImpressionId,
                                    BucketsManager.BucketsType type,
                                    long viewablePortraitAccumulation,
                                    long viewableLandscapeAccumulation,
                                    long totalLandscapeAccumulation,
                                    long viewStatus);

    /**
     * Executes the video request.
     *
     * @param adIdHashCode The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param eventInfo  Information about the event to be logged.
     */
    void executeVideoRequest(Integer adIdHashCode, Dictionary eventInfo);


    /**
     * Executes the audio request.
     * @param adIdHashCode         The ad/flow unique identifier (based on hashCode of its underlying view  object).
     * @param fullImpressionId     VS detected or OM passed parameters
     */
    void executeMuteRequest(Integer adIdHashCode, String fullImpressionId,
                            long audibleVolumePercent, long soundOffStatus, long playStatus, long viewStatus);

    /**
     * Executes the pause request.
     * @param adIdHashCode         The ad/flow unique identifier (based on hashCode of its underlying view  object).
     * @param fullImpressionId     VS detected or OM passed parameters
     */
    void executePauseRequest(Integer adIdHashCode, String fullImpressionId,
                             long audibleVolumePercent, long soundOffStatus, long playStatus, long viewStatus);



    /**
     * Executes the error request.
     *
     * @param errorData    Error to be logged.
     */
    void executeErrorRequest(String errorData);

    /**
     * Sets the bootstrap data response.
     *
     * @param bootstrapData Bootstrap response.
     */
    void setBootstrapData(BootstrapData bootstrapData);

    /**
     * Sets the JavaScript impression id.
     *
     * @param adIdHashCode      The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param impressionId  The unique JS identifier.
     */
    void setJsImpressionId(Integer adIdHashCode, String impressionId);

    /**
     * Sets the tag info.
     *
     * @param adIdHashCode The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param tagInfo    Tag info.
     */
    void setTagInfo(Integer adIdHashCode, String tagInfo);

    /**
     * Sets the visit data.
     *
     * @param adIdHashCode The ad/flow unique identifier (based on hashCode of its underlying view object).
     * @param visit       The visit object.
     */
    void setVisit(Integer adIdHashCode, Visit visit);
}
