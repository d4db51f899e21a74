/*
 * Drives the measurement of one ad: it finds the ad's WebView, schedules a repeating tag-injection
 * task and a repeating viewability task on executors, and forwards the results to the API manager
 * keyed by adIdHash. Callbacks from the searcher, tag, viewability and visit-request workers drive
 * it, and the bootstrap mode decides the order. In advertiser mode a found WebView starts tag
 * inspection, and the tag info then triggers the visit request and viewability. In agency mode a
 * reported impression id starts viewability, and in publisher mode a finished viewability check
 * starts tag inspection. stop() cancels both repeating tasks and passes nulls for the impression
 * id and tag info to the API manager.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.threads.JSInjectionThreadCallback;
import com.valsalor.dvsdk.threads.TagThread;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.threads.ViewabilityThreadCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherCallback;
import com.valsalor.dvsdk.threads.WebViewSearcherThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class FlowManagerImpl implements FlowManager, VisitRequestCallback, JSInjectionThreadCallback,
        ViewabilityThreadCallback, WebViewSearcherCallback {
    protected final BootstrapData bootstrapData;
    protected final String apiKey;

    /**
     * Lifecycle state set by start, stop, paused and resumed, and by subclasses such as the video
     * load step.
     */
    protected FlowStateDefinition status;
    protected final Context context;
    protected final LocationService locationService;
    protected final WeakReference<Activity> currentActivity;
    final APIManager apiManager;
    protected final WeakReference<View> inspectedView;
    protected WeakReference<WebView> inspectedWebView;
    protected final int webViewsFoundCount;
    protected final LogsDispatcher logsDispatcher;
    ViewabilityThread viewabilityThread;
    /**
     * Key for every per-ad value handed to the API manager; it comes from adId, or from the
     * inspected view's hash when adId is null.
     */
    final int adIdHash;
    final ScheduledExecutorService viewabilityExecutor;
    private final ScheduledExecutorService tagInjectionExecutor;
    private final LayoutTraverserUtil layoutTraverserUtil;
    BucketsManager bucketsManager;
    /**
     * Non-null while a viewability task is scheduled; startViewabilityInspection only schedules
     * when this is null, so that path never starts a second task.
     */
    ScheduledFuture viewabilityFuture;
    private ScheduledFuture scheduledTagThread;
    private TagThread jsInjectionThread;
    private final ErrorManager errorManager;
    private WebViewSearcherThread webViewSearcherThread;
    private final ScheduledExecutorService viewSearchExecutor;
    private ScheduledFuture scheduledViewSearchThread;
    private final String adId;
    /**
     * Makes viewSearchSucceeded start tag inspection at most once.
     */
    private boolean startedTagInspection;

    FlowManagerImpl(Context context, LocationService locationService, APIManager apiManager,
                    String apiKey, BootstrapData bootstrapData, ScheduledExecutorService viewabilityExecutor,
                    long audioBucket, WeakReference<View> inspectedView, WeakReference<Activity> currentActivity,
                    RequestUrlBuilder requestUrlBuilder, BucketsSelector bucketsSelector,
                    ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher,
                    LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager,
                    int webViewsFoundCount, String adId) {
        // Passes null for the viewability thread, buckets manager, tag-injection executor and
        // view-search executor; the thread and buckets manager can be supplied later through their
        // setters.
        this(context, locationService, apiManager, null, null, apiKey, bootstrapData, viewabilityExecutor, null, null,
                audioBucket, inspectedView, currentActivity, requestUrlBuilder, bucketsSelector, viewabilityManager,
                logsDispatcher, layoutTraverserUtil, errorManager, webViewsFoundCount, adId);
    }

    FlowManagerImpl(Context context, LocationService locationService, APIManager apiManager,
                    ViewabilityThread viewabilityThread, BucketsManager bucketsManager, String apiKey,
                    BootstrapData bootstrapData, ScheduledExecutorService viewabilityExecutor,
                    ScheduledExecutorService tagInjectionExecutor,
                    ScheduledExecutorService viewSearchExecutor, long audioBucket,
                    WeakReference<View> inspectedView,
                    WeakReference<Activity> currentActivity, RequestUrlBuilder requestUrlBuilder,
                    BucketsSelector bucketsSelector,
                    ViewabilityManager viewabilityManager, LogsDispatcher logsDispatcher,
                    LayoutTraverserUtil layoutTraverserUtil, ErrorManager errorManager,
                    int webViewsFoundCount, String adId) {
        this.status = FlowStateDefinition.adStoppedDef;
        this.apiKey = apiKey;
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        this.currentActivity = currentActivity;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityThread = viewabilityThread;
        this.adId = adId;
        // With a null adId the inspected view must still be reachable, otherwise get() returns
        // null and hashCode throws a NullPointerException.
        this.adIdHash = this.adId == null ? inspectedView.get().hashCode() : adId.hashCode();
        // Registers this object so the thread reports each finished check through
        // viewabilityCheckFinished.
        if (this.viewabilityThread != null)
            this.viewabilityThread.setViewabilityThreadCallback(this);
        this.webViewsFoundCount = webViewsFoundCount;
        this.viewabilityExecutor = viewabilityExecutor;
        this.tagInjectionExecutor = tagInjectionExecutor;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.viewSearchExecutor = viewSearchExecutor;
        this.context = context;
        this.locationService = locationService;
    }

    @Override
    public void setViewabilityThread(ViewabilityThread viewabilityThread) {
        this.viewabilityThread = viewabilityThread;
        if (this.viewabilityThread != null)
            this.viewabilityThread.setViewabilityThreadCallback(this);
    }

    @Override
    public void setBucketsManager(BucketsManager bucketsManager) {
        this.bucketsManager = bucketsManager;
    }

    @Override
    public BucketsManager getBucketsManager() {
        return this.bucketsManager;
    }

    /**
     * Runs the searcher immediately and then every 100 ms. It reports back through
     * viewSearchSucceeded or viewSearchFailed, and both shut the executor down, so a second search
     * on the same instance would be rejected by the executor.
     */
    void startWebViewSearch(WeakReference<View> inspectedView) {
        logsDispatcher.dispatchMessage("startSearchWebView ", LogLevel.DEBUG);
        webViewSearcherThread = new WebViewSearcherThread(inspectedView, layoutTraverserUtil, logsDispatcher,
                errorManager, this);
        scheduledViewSearchThread = viewSearchExecutor.scheduleAtFixedRate(webViewSearcherThread, 0l, 100l,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void load(String volume) {

    }

    @Override
    public void start(View adView, String volume) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        status = FlowStateDefinition.adStartedDef;
        if (inspectedView != null && inspectedView.get() != null) {
            // Sizes are converted from pixels to density-independent units; for example, a 640 px
            // wide view at density 2.0 is reported as 320. The inspected view takes priority over
            // adView, and bucketsManager must be set or the accumulation reads throw.
            apiManager.executeMeasuredRequest(adIdHash, inspectedView.get().getWidth() / displayMetrics.density,
                    inspectedView.get().getHeight() / displayMetrics.density, volume,
                    bucketsManager.getViewablePortraitAccumulation(),
                    bucketsManager.getViewableLandscapeAccumulation(),
                    bucketsManager.getTotalPortraitAccumulation(),
                    bucketsManager.getTotalLandscapeAccumulation());
        } else if (adView != null) {
            // Fallback when the inspected view is gone or was never given; if both are missing, no
            // request is sent but the status is still started.
            apiManager.executeMeasuredRequest(adIdHash, adView.getWidth() / displayMetrics.density,
                    adView.getHeight() / displayMetrics.density, volume,
                    bucketsManager.getViewablePortraitAccumulation(),
                    bucketsManager.getViewableLandscapeAccumulation(),
                    bucketsManager.getTotalPortraitAccumulation(),
                    bucketsManager.getTotalLandscapeAccumulation());
        }
    }

    @Override
    public void mute(String volume) {

    }

    @Override
    public void stop() {
        status = FlowStateDefinition.adStoppedDef;
        stopInspectorsAndDeleteJSImpressionId();
    }

    @Override
    public void paused(String volume) {
        status = FlowStateDefinition.adPausedDef;
    }

    @Override
    public void resumed() {
        status = FlowStateDefinition.adStartedDef;
    }

    @Override
    public void firstQuartile(String volume) {

    }

    @Override
    public void midpoint(String volume) {

    }

    @Override
    public void thirdQuartile(String volume) {

    }

    @Override
    public void complete(String volume) {

    }

    @Override
    public void volumeChange() {

    }

    @Override
    public void durationChange() {

    }

    @Override
    public void linearChange() {

    }

    @Override
    public void adImpression() {

    }

    @Override
    public FlowStateDefinition getStatus() {
        return null;
    }

    private void startTagInspection() {
        logsDispatcher.dispatchMessage("startTagInspection ", LogLevel.VERBOSE);

        jsInjectionThread = new TagThread(bootstrapData, inspectedWebView, this, logsDispatcher, errorManager);

        // Runs immediately and then every getJsInterval() ms until a tag callback or stop()
        // cancels it.
        scheduledTagThread = tagInjectionExecutor.scheduleAtFixedRate(jsInjectionThread, 0l,
                bootstrapData.getJsInterval(), TimeUnit.MILLISECONDS);
    }

    void startViewabilityInspection() {
        logsDispatcher.dispatchMessage("startViewabilityInspection ", LogLevel.VERBOSE);

        // Needs a viewability thread; without one nothing is scheduled and the future stays null.
        if (viewabilityFuture == null && viewabilityThread != null)
            viewabilityFuture = viewabilityExecutor.scheduleAtFixedRate(viewabilityThread, 0l,
                    bootstrapData.getViewabilityInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels with interruption and nulls both futures so a later startViewabilityInspection can
     * schedule again, then passes nulls for the impression id and tag info to the API manager.
     */
    private void stopInspectorsAndDeleteJSImpressionId() {
        if (viewabilityFuture != null) {
            viewabilityFuture.cancel(true);
            viewabilityFuture = null;
        }

        if(scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
            scheduledTagThread = null;
        }

        apiManager.setJsImpressionId(null, null);
        apiManager.setTagInfo(null, null);
    }

    @Override
    public void tagInjectorSucceeded(WeakReference<WebView> webView, String jsImpressionId) {
        // Strips both quote kinds, so 'ab12' becomes ab12, before the id is stored under adIdHash.
        jsImpressionId = jsImpressionId.replace("'", "");
        jsImpressionId = jsImpressionId.replace("\"", "");

        apiManager.setJsImpressionId(adIdHash, jsImpressionId);

        // Only agency mode starts viewability here; advertiser mode starts it once the tag info
        // arrives.
        if (bootstrapData.getMode() == ModeDefinition.AgencyMode) {
            startViewabilityInspection();
        }
    }

    @Override
    public void tagInjectorFinishedTagInfoInjection(WeakReference<WebView> webView, String tagInfo) {
        apiManager.setTagInfo(adIdHash, tagInfo);

        if (bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
            // Advertiser mode only: the visit request carries the tag info and reports back
            // through visitRequestFinished or visitRequestFailed.
            apiManager.executeVisitRequest(apiKey, inspectedWebView, adIdHash, currentActivity, this,
                    webViewsFoundCount, tagInfo);
            startViewabilityInspection();
        }
    }

    @Override
    public void tagInjectorFailed(WeakReference<WebView> webView) {
        // The future keeps its reference after cancelling; a later stop() cancels it again, which
        // has no further effect.
        if(scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void tagInjectorFinishedAllInjections(WeakReference<WebView> webView) {
        if(scheduledTagThread != null) {
            scheduledTagThread.cancel(true);
        }
    }

    @Override
    public void visitRequestFinished(Visit visit) {
        // Stored under adIdHash, and also handed to the tag task if one has been created, so later
        // injections can use it.
        apiManager.setVisit(adIdHash, visit);

        if (jsInjectionThread != null)
            jsInjectionThread.setVisit(visit);
    }

    @Override
    public void visitRequestFailed(String message) {
        // The message goes straight to the error endpoint, without the feature-bit check and cap
        // that ErrorManagerImpl applies.
        apiManager.executeErrorRequest(message);
    }

    @Override
    public void viewabilityCheckFinished(WeakReference<View> inspectedView) {
        // Called after each viewability run; the null check on jsInjectionThread makes publisher
        // mode start tag inspection only once, and only after a WebView was found.
        if (bootstrapData.getMode() == ModeDefinition.PublisherMode
                && inspectedWebView != null && jsInjectionThread == null) {
            startTagInspection();
        }
    }

    @Override
    public void viewSearchSucceeded(WeakReference<WebView> inspectedWebView) {
        logsDispatcher.dispatchMessage("viewSearchSucceeded", LogLevel.ERROR);
        // The null check lets only the first report cancel the search and shut its executor down.
        if (scheduledViewSearchThread != null) {
            scheduledViewSearchThread.cancel(true);
            scheduledViewSearchThread = null;
            viewSearchExecutor.shutdownNow();
        }

        // The first WebView found is kept in every mode (publisher mode starts tag inspection from
        // the viewability check); the flag makes tag inspection start here once even if success
        // is reported more than once.
        if (this.inspectedWebView == null) {
            this.inspectedWebView = inspectedWebView;
        }
        if (!startedTagInspection && bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
            startedTagInspection = true;
            startTagInspection();
        }
    }

    @Override
    public void viewSearchFailed() {
        logsDispatcher.dispatchMessage("viewSearchFailed", LogLevel.ERROR);
        // Searching stops and no WebView is stored, so tag inspection is never started from the
        // search or viewability callbacks.
        if (scheduledViewSearchThread != null) {
            scheduledViewSearchThread.cancel(true);
            scheduledViewSearchThread = null;
            viewSearchExecutor.shutdownNow();
        }
    }
}
