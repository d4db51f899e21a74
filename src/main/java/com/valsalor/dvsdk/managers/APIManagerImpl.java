/*
 * Builds each analytics request from the per-call arguments plus shared state held here, and hands
 * it to the request manager for sending. The bootstrap request is the only one built without
 * bootstrap data; every other builder, the private sync builder included, does nothing until
 * bootstrap data is present, either from the constructor or from setBootstrapData. A visit request
 * records the elapsed time since initialization, and later measured, viewed, bucket and error
 * requests reuse that value. The visit and the JavaScript impression id arrive separately through
 * setVisit and setJsImpressionId, and whichever of the two completes the pair queues a sync
 * request.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.DisplayBucketsRequest;
import com.valsalor.dvsdk.requests.ErrorRequest;
import com.valsalor.dvsdk.requests.MeasuredRequest;
import com.valsalor.dvsdk.requests.MuteRequest;
import com.valsalor.dvsdk.requests.PauseRequest;
import com.valsalor.dvsdk.requests.SyncRequest;
import com.valsalor.dvsdk.requests.VideoBucketsRequest;
import com.valsalor.dvsdk.requests.VideoRequest;
import com.valsalor.dvsdk.requests.ViewedRequest;
import com.valsalor.dvsdk.requests.VisitRequest;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.Dictionary;

/**
 * Every request takes the next requestId value. All of them except the bootstrap and error
 * requests are tagged with the ad's view hash code before being queued.
 */
public class APIManagerImpl implements APIManager {

    private final Context context;
    /**
     * Stays null until supplied unless the constructor received it. It gates every builder except
     * the bootstrap one.
     */
    private BootstrapData bootstrapData;
    private RequestUrlBuilder requestUrlBuilder;
    /**
     * Reference point for the elapsed time. It is fixed at construction and is also passed
     * unchanged to viewed requests.
     */
    private final long initTimeMilliseconds;
    /**
     * Holds the milliseconds from initialization to the most recent visit request. It stays 0
     * until a visit request is built, so measured, viewed, bucket and error requests built before
     * then carry 0.
     */
    private long measuredMilliseconds;
    /**
     * Starts at 1 and is post-incremented each time a request is built, so ids are shared across
     * all request kinds: the first request gets 1, the next 2, and so on.
     */
    private Integer requestId;
    /**
     * Holds the last distinct JavaScript impression id, which is combined with the visit to build
     * sync requests.
     */
    private String jsImpressionId;
    /**
     * Holds the latest non-empty tag info. It is read only when a visit request is built, so a
     * value set afterwards reaches only later visit requests.
     */
    private String tagInfo;
    /**
     * Stays null until setVisit receives a non-null visit, and requests built before then are
     * given a null visit.
     */
    private Visit visit;

    private RequestManager requestManager;

    private final LogsDispatcher logsDispatcher;

    /**
     * Every collaborator comes from the caller. If bootstrapData is null here, only bootstrap
     * requests can be built until setBootstrapData supplies it.
     */
    APIManagerImpl(Context context,
                   BootstrapData bootstrapData,
                   long initTimeMilliseconds,
                   RequestUrlBuilder requestUrlBuilder,
                   LogsDispatcher logsDispatcher,
                   RequestManager requestManager) {
        this.context = context;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.logsDispatcher = logsDispatcher;
        this.requestManager = requestManager;
        this.requestId = 1;
    }

    @Override
    public void executeBootstrapRequest(String apiKey, BootstrapRequestCallback callback) {

        logsDispatcher.dispatchMessage("STARTED BOOTSTRAP REQUEST", LogLevel.INFO);
        BootstrapRequest request = new BootstrapRequest(context,
                requestId++,
                apiKey,
                logsDispatcher,
                callback,
                requestUrlBuilder);
        // Goes through sendBootstrapRequest rather than addRequest, and runs even while
        // bootstrapData is null.
        requestManager.sendBootstrapRequest(request);
    }

    @Override
    public void executeVisitRequest(String apiKey,
                                    WeakReference<WebView> requestedWebView,
                                    Integer adIdHashCode,
                                    WeakReference<Activity> currentActivity,
                                    VisitRequestCallback visitRequestCallback,
                                    int webViewsFoundCount,
                                    String fullImpressionId) {

        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED VISIT REQUEST ", LogLevel.INFO);
            // Example: with init at 1,000 and the visit at 3,500, the value is 2,500. Math.abs
            // keeps it non-negative if the clock reads earlier than the init time.
            measuredMilliseconds = Math.abs(System.currentTimeMillis() - initTimeMilliseconds);
            VisitRequest request = new VisitRequest(context,
                    requestId++,
                    bootstrapData,
                    apiKey,
                    requestedWebView,
                    currentActivity,
                    requestUrlBuilder,
                    webViewsFoundCount,
                    tagInfo,
                    fullImpressionId);
            request.setViewId(adIdHashCode);
            // The callback is handed to the request manager rather than to the request, and it is
            // set before the request is queued.
            requestManager.setVisitRequestCallback(visitRequestCallback);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void executeMeasuredRequest(Integer adIdHashCode,
                                       float viewablePercent,
                                       float bucketsViewablePercentValue,
                                       String fullImpressionId,
                                       long measuredEventType,
                                       long viewabilityCounter,
                                       long viewabilityInterval,
                                       long viewStandard) {

        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED MEASURED REQUEST ", LogLevel.INFO);
            // Combines the caller's viewability figures with the current visit and with the
            // elapsed time taken at the last visit request.
            MeasuredRequest request = new MeasuredRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    measuredMilliseconds,
                    viewablePercent,
                    bucketsViewablePercentValue,
                    fullImpressionId,
                    requestUrlBuilder,
                    logsDispatcher,
                    measuredEventType,
                    viewabilityCounter,
                    viewabilityInterval,
                    viewStandard);
            request.setViewId(adIdHashCode);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void executeVideoRequest(Integer adIdHashCode, Dictionary eventInfo) {

        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED VIDEO REQUEST ", LogLevel.INFO);
            // The event details in eventInfo are passed through as given.
            VideoRequest request = new VideoRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    eventInfo,
                    requestUrlBuilder,
                    logsDispatcher);
            request.setViewId(adIdHashCode);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void executeViewedRequest(Integer adIdHashCode,
                                      long viewablePortraitAccumulation,
                                      long viewableLandscapeAccumulation,
                                      long totalPortraitAccumulation,
                                      long totalLandscapeAccumulation,
                                      boolean isNative) {
        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED VIEWED REQUEST ", LogLevel.INFO);
            // Unlike the other builders, this one passes both the raw init time and the elapsed
            // time measured at the visit request.
            ViewedRequest request = new ViewedRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    initTimeMilliseconds,
                    measuredMilliseconds,
                    requestUrlBuilder,
                    logsDispatcher,
                    viewablePortraitAccumulation,
                    viewableLandscapeAccumulation,
                    totalPortraitAccumulation,
                    totalLandscapeAccumulation,
                    isNative);
            request.setViewId(adIdHashCode);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void executeDisplayBucketsRequest(Integer adIdHashCode,
                                             long[] viewabilityBuckets,
                                             long viewablePortraitAccumulation,
                                             long viewableLandscapeAccumulation,
                                             long totalPortraitAccumulation,
                                             long totalLandscapeAccumulation) {
        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED DISPLAY BUCKETS REQUEST ", LogLevel.INFO);
            // Receives the bucket array the caller passes in, together with the four orientation
            // accumulations.
            DisplayBucketsRequest request = new DisplayBucketsRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    measuredMilliseconds,
                    viewabilityBuckets,
                    viewablePortraitAccumulation,
                    viewableLandscapeAccumulation,
                    totalPortraitAccumulation,
                    totalLandscapeAccumulation,
                    requestUrlBuilder,
                    logsDispatcher);
            request.setViewId(adIdHashCode);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void executeVideoBucketsRequest(Integer adIdHashCode,
                                           long[] viewabilityBuckets,
                                           long totalPortraitAccumulation,
                                           String fullImpressionId,
                                           BucketsManager.BucketsType type,
                                           long viewablePortraitAccumulation,
                                           long viewableLandscapeAccumulation,
                                           long totalLandscapeAccumulation,
                                           long viewStatus) {
        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED VIDEO BUCKETS REQUEST " + type, LogLevel.INFO);
            // Only the four quartile types produce a request. DisplayBuckets, VolumeChangedBuckets
            // and DurationChangedBuckets are logged and then dropped, without advancing requestId.
            // Example: CompleteVideoBuckets is sent, but VolumeChangedBuckets is not.
            if (type == BucketsManager.BucketsType.FirstQuartileVideoBuckets ||
                    type == BucketsManager.BucketsType.MidQuartileVideoBuckets ||
                    type == BucketsManager.BucketsType.ThirdQuartileVideoBuckets ||
                    type == BucketsManager.BucketsType.CompleteVideoBuckets) {
                VideoBucketsRequest request = new VideoBucketsRequest(context,
                        requestId++,
                        bootstrapData,
                        visit,
                        measuredMilliseconds,
                        viewabilityBuckets,
                        totalPortraitAccumulation,
                        fullImpressionId,
                        type,
                        viewablePortraitAccumulation,
                        viewableLandscapeAccumulation,
                        totalLandscapeAccumulation,
                        viewStatus,
                        requestUrlBuilder,
                        logsDispatcher);
                request.setViewId(adIdHashCode);
                requestManager.addRequest(request);
            }
        }
    }

    @Override
    public void executeMuteRequest(Integer adIdHashCode, String fullImpressionId, long audibleVolumePercent, long soundOffStatus,
                                   long playStatus, long viewStatus) {
        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("MUTE REQUEST ", LogLevel.INFO);
            // Mute and pause requests carry volume, sound, play and view status, but no elapsed
            // time.
            MuteRequest muteRequest = new MuteRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    fullImpressionId,
                    audibleVolumePercent,
                    soundOffStatus,
                    playStatus,
                    viewStatus,
                    requestUrlBuilder,
                    logsDispatcher);
            muteRequest.setViewId(adIdHashCode);
            requestManager.addRequest(muteRequest);
        }
    }

    @Override
    public void executePauseRequest(Integer adIdHashCode, String fullImpressionId, long audibleVolumePercent, long soundOffStatus,
                                    long playStatus, long viewStatus) {
        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("PAUSE REQUEST ", LogLevel.INFO);
            PauseRequest pauseRequest = new PauseRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    fullImpressionId,
                    audibleVolumePercent,
                    soundOffStatus,
                    playStatus,
                    viewStatus,
                    requestUrlBuilder,
                    logsDispatcher);
            pauseRequest.setViewId(adIdHashCode);
            requestManager.addRequest(pauseRequest);
        }
    }

    @Override
    public void executeErrorRequest(String errorData) {
        if (bootstrapData != null) {
            logsDispatcher.dispatchMessage("STARTED ERROR REQUEST", LogLevel.INFO);
            // Error requests are queued without a view id.
            ErrorRequest request = new ErrorRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    measuredMilliseconds,
                    errorData,
                    requestUrlBuilder,
                    logsDispatcher);
            requestManager.addRequest(request);
        }
    }

    /**
     * Builds a sync request from the current visit and the JavaScript impression id, and also
     * gives it the request manager. The setters call it only once both values are known.
     */
    private void executeSyncOperation(Integer adIdHashCode) {
        if (bootstrapData != null) {
            SyncRequest request = new SyncRequest(context,
                    requestId++,
                    bootstrapData,
                    visit,
                    jsImpressionId,
                    requestUrlBuilder,
                    logsDispatcher,
                    requestManager);
            request.setViewId(adIdHashCode);
            requestManager.addRequest(request);
        }
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
        // Keeps the URL builder on the same bootstrap data that gates the builders here. Passing
        // null stops every non-bootstrap request from being built.
        requestUrlBuilder.setBootstrapData(bootstrapData);
    }

    @Override
    public void setJsImpressionId(Integer adIdHashCode, String impressionId) {
        // A null id is ignored. An id equal to the current one, ignoring case, triggers nothing,
        // so repeated reports do not queue duplicate syncs.
        if (impressionId != null && !impressionId.equalsIgnoreCase(this.jsImpressionId)) {
            this.jsImpressionId = impressionId;
            // The sync runs here only when a visit with a non-empty impression id already exists;
            // otherwise setVisit queues it later. Example: setVisit first, then setJsImpressionId
            // with a new id queues the sync here.
            if (visit != null && !visit.getImpressionId().isEmpty()) {
                executeSyncOperation(adIdHashCode);
            }
        }
    }

    @Override
    public void setTagInfo(Integer adIdHashCode, String tagInfo) {
        // A null or empty value is ignored, so the earlier non-empty tag info is kept.
        if (tagInfo != null && !tagInfo.isEmpty()) {
            this.tagInfo = tagInfo;
        }
    }

    @Override
    public void setVisit(Integer adIdHashCode, Visit visit) {
        // A null visit, or one equal to the current visit, is ignored, which avoids repeating the
        // registration and the sync.
        if (visit != null && !visit.equals(this.visit)) {
            this.visit = visit;
            // Registers the visit's impression id with the request manager under this ad's hash
            // code.
            requestManager.setVisit(adIdHashCode, visit.getImpressionId());
            // A sync is queued here only when a JavaScript impression id arrived earlier;
            // otherwise setJsImpressionId queues it.
            if (jsImpressionId != null && !jsImpressionId.isEmpty()) {
                executeSyncOperation(adIdHashCode);
            }
        }
    }
}
