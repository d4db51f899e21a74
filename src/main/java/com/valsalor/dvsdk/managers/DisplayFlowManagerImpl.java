/*
 * Drives the display-ad variant of the flow. load records the loaded state, refreshes the
 * location, and requests a visit and starts inspection according to the bootstrap operating mode.
 * start adds a web view search after the base start. paused cancels the periodic viewability task
 * and resumed schedules it again. stop submits the accumulated display buckets after the base
 * stop. Most state belongs to the base flow manager, including the inspected views, the executors
 * and the viewability future.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class DisplayFlowManagerImpl extends FlowManagerImpl {

    /**
     * Passes every collaborator straight to the base class and stores nothing of its own.
     */
    DisplayFlowManagerImpl(Context context,
                           LocationService locationService,
                           APIManager apiManager,
                           ViewabilityThread viewabilityThread,
                           BucketsManager bucketsManager,
                           String apiKey,
                           BootstrapData bootstrapData,
                           ScheduledExecutorService viewabilityExecutor,
                           ScheduledExecutorService locationServiceExecutor,
                           ScheduledExecutorService webViewSearchExecutor,
                           long initTimeMilliseconds,
                           WeakReference<View> adView,
                           WeakReference<Activity> currentActivity,
                           RequestUrlBuilder requestUrlBuilder,
                           BucketsSelector bucketsSelector,
                           ViewabilityManager viewabilityManager,
                           LogsDispatcher logsDispatcher,
                           LayoutTraverserUtil layoutTraverserUtil,
                           ErrorManager errorManager,
                           int webViewsFoundCount,
                           String fullImpId) {
        super(context,
                locationService,
                apiManager,
                viewabilityThread,
                bucketsManager,
                apiKey,
                bootstrapData,
                viewabilityExecutor,
                locationServiceExecutor,
                webViewSearchExecutor,
                initTimeMilliseconds,
                adView,
                currentActivity,
                requestUrlBuilder,
                bucketsSelector,
                viewabilityManager,
                logsDispatcher,
                layoutTraverserUtil,
                errorManager,
                webViewsFoundCount,
                fullImpId);

    }

    @Override
    public void start(View view, String fullImpId) {
        super.start(view, fullImpId);
        // Searches for web views under the inspected view only after the base start has run.
        startWebViewSearch(inspectedView);
    }

    @Override
    public void stop() {
        super.stop();
        if (null != bucketsManager) {
            // Display buckets are sent with an empty impression id. Each stop call sends the
            // running totals again.
            bucketsManager.sendBuckets(adIdHash, BucketsManager.BucketsType.DisplayBuckets, "");
        }
    }

    @Override
    public void paused(String fullImpId) {
        super.paused(fullImpId);
        // cancel(true) also interrupts a tick that is already running. The null check covers a
        // pause that comes before the task was ever scheduled.
        if (viewabilityFuture != null)
            viewabilityFuture.cancel(true);
    }

    @Override
    public void load(String fullImpId) {
        // The loaded state is recorded before any request or inspection starts.
        status = FlowStateDefinition.adLoadedDef;
        locationService.refreshLocation(context, bootstrapData.getLocationMinimumRefreshTime());
        // Advertiser mode skips the visit request. The other modes send one, with this flow passed
        // as the visit callback.
        if (bootstrapData.getMode() != ModeDefinition.AdvertiserMode)
            apiManager.executeVisitRequest(apiKey, inspectedWebView, adIdHash, currentActivity, this, webViewsFoundCount, fullImpId);
        // inspectedView is a weak reference, so get() yields null once the view has been
        // collected.
        start(inspectedView.get(), fullImpId);
        // Only publisher mode starts viewability inspection from load. Example: in AgencyMode a
        // visit is requested, but nothing is measured here.
        if (bootstrapData.getMode() == ModeDefinition.PublisherMode) {
            startViewabilityInspection();
        }
    }

    @Override
    public void resumed() {
        // Runs the viewability thread at once and then every viewability interval in milliseconds.
        // The new future replaces the field without cancelling an earlier one, and paused is what
        // cancels it, so the two calls pair up.
        viewabilityFuture =
                viewabilityExecutor.scheduleAtFixedRate(viewabilityThread,
                        0,
                        bootstrapData.getViewabilityInterval(),
                        TimeUnit.MILLISECONDS);
    }
}
