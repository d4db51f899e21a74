/*
 * Video variant of the flow manager that fills in the playback events the base class leaves empty.
 * load sends the visit request, and start adds viewability inspection after the measured request.
 * Quartile, completion, volume and duration events flush the buckets manager's interval buckets
 * under a matching type. Pause and resume stop and restart the repeating viewability task. The
 * buckets manager and viewability thread come through the base setters and must be set before
 * mute, pause and resume.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class VideoFlowManagerImpl extends FlowManagerImpl {

    VideoFlowManagerImpl(Context context, LocationService locationService, APIManager apiManager,
                         String apiKey, BootstrapData bootstrapData,
                         ScheduledThreadPoolExecutor viewabilityExecutor,
                         long audioBucket, WeakReference<View> inspectedView,
                         WeakReference<Activity> currentActivity, RequestUrlBuilder requestUrlBuilder,
                         BucketsSelector bucketsSelector, ViewabilityManager viewabilityManager,
                         LogsDispatcher logsDispatcher, LayoutTraverserUtil layoutTraverserUtil,
                         ErrorManager errorManager, int webViewsFoundCount, String adId) {
        super(context, locationService, apiManager, apiKey, bootstrapData, viewabilityExecutor, audioBucket,
                inspectedView, currentActivity, requestUrlBuilder, bucketsSelector, viewabilityManager,
                logsDispatcher, layoutTraverserUtil, errorManager, webViewsFoundCount, adId);
    }

    @Override
    public void start(View adView, String volume) {
        super.start(adView, volume);
        // Runs after the measured request; the null-future guard in startViewabilityInspection
        // keeps this to one task.
        startViewabilityInspection();
    }

    @Override
    public void load(String volume) {
        status = FlowStateDefinition.adLoadedDef;
        // The refresh waits at least five minutes between lookups, even if a smaller value is
        // configured.
        locationService.refreshLocation(context, bootstrapData.getLocationMinimumRefreshTime());
        // The volume goes where the base class passes tag info; inspectedWebView stays null until
        // a search has succeeded.
        apiManager.executeVisitRequest(apiKey, inspectedWebView, adIdHash, currentActivity, this,
                webViewsFoundCount, volume);
    }

    @Override
    public void mute(String volume) {
        // Needs a buckets manager; the report carries the running orientation totals.
        apiManager.executeMuteRequest(adIdHash, volume, bucketsManager.getViewablePortraitAccumulation(),
                bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(),
                bucketsManager.getTotalLandscapeAccumulation());
    }

    @Override
    public void firstQuartile(String volume) {
        // Each send zeroes the interval buckets, so every quartile report covers only the time
        // since the previous send.
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.FirstQuartileVideoBuckets, volume);
    }

    @Override
    public void midpoint(String volume) {
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.MidQuartileVideoBuckets, volume);
    }

    @Override
    public void thirdQuartile(String volume) {
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.ThirdQuartileVideoBuckets, volume);
    }

    @Override
    public void complete(String volume) {
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.CompleteVideoBuckets, volume);
    }

    @Override
    public void volumeChange() {
        // Volume and duration changes report with an empty volume string.
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.VolumeChangedBuckets, "");
    }

    @Override
    public void durationChange() {
        if (bucketsManager != null)
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.DurationChangedBuckets, "");

    }

    @Override
    public void adImpression() {

    }

    @Override
    public void paused(String volume) {
        super.paused(volume);
        // The pause request is sent only while a viewability task exists. The future is cancelled
        // but not nulled, so startViewabilityInspection will not schedule again; resumed()
        // reschedules directly instead.
        if (viewabilityFuture != null) {
            viewabilityFuture.cancel(true);
            apiManager.executePauseRequest(adIdHash, volume, bucketsManager.getViewablePortraitAccumulation(),
                    bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(),
                    bucketsManager.getTotalLandscapeAccumulation());
        }
    }

    @Override
    public void resumed() {
        // Cancels any existing task before scheduling and does not set the status back to started.
        if (viewabilityFuture != null)
            viewabilityFuture.cancel(true);
        // Replacing the reference lets a later pause or stop cancel the new task;
        // viewabilityThread must be set, or the executor throws a NullPointerException.
        viewabilityFuture = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0l,
                bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
    }
}
