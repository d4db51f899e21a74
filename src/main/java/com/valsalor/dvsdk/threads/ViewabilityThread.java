/*
 * Measures viewability for one ad view. run reads whether the current activity's window has focus
 * and hands the view to the viewability manager with this object as the callback. The manager's
 * result comes back through viewabilityCheckFinished, which records it in the buckets manager and
 * builds up time viewed across checks in fields kept on this object. Once that time reaches the
 * threshold, one viewed request goes to the API manager, and the optional thread callback hears of
 * every finished check.
 */
package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.APIManager;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.managers.ViewabilityManager;
import com.valsalor.dvsdk.managers.ViewabilityManagerCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * Initiate the viewability calculation on the viewability manager
 */
public class ViewabilityThread extends Thread implements ViewabilityManagerCallback {
    public static final int IAB_DISPLAY_VIEWABLE_THRESHOLD_MS = 1000;
    public static final int IAB_VIDEO_VIEWABLE_THRESHOLD_MS = 2000;

    private final ViewabilityManager viewabilityManager;
    private final ViewWrapper inspectedView;
    private final String adId;
    private final BucketsManager bucketsManager;
    private final BootstrapData bootstrapData;
    private final int inspectedViewHashCode;
    private final ErrorManager errorManager;
    private WeakReference<Activity> currentActivity;
    private final APIManager apiManager;
    private final int viewableThreasholdMS;
    private final LogsDispatcher logsDispatcher;
    private ViewabilityThreadCallback viewabilityThreadCallback;
    private boolean volume;
    private final AudioManager audioManager;
    private long iabViewabilityCount;
    private boolean didSendIABViewabilityReport;


    /**
     * @param viewableThreasholdMS how long the view must stay viewable before the viewed request is sent
     * @param adId                 an ad id identifying the ad; when null the view's hash code is used
     */
    public ViewabilityThread(final BootstrapData bootstrapData,
                             final WeakReference<Activity> currentActivity,
                             final ViewWrapper inspectedView,
                             final APIManager apiManager,
                             final BucketsManager bucketsManager,
                             final ViewabilityManager viewabilityManager,
                             final AudioManager audioManager,
                             final LogsDispatcher logsDispatcher,
                             final ErrorManager errorManager,
                             final int viewableThreasholdMS,
                             final String adId) {
        this.bootstrapData = bootstrapData;
        this.currentActivity = currentActivity;
        this.inspectedView = inspectedView;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;

        this.viewabilityManager = viewabilityManager;
        this.audioManager = audioManager;
        this.viewableThreasholdMS = viewableThreasholdMS;
        this.iabViewabilityCount = 0L;
        this.didSendIABViewabilityReport = false;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.adId = adId;
        // When adId is null the key is the view's own hash code, so the wrapped view must still be
        // referenced at construction; this key is passed to the buckets, API and log calls.
        this.inspectedViewHashCode = this.adId == null ? (this.inspectedView.getView().get().hashCode()) : (this.adId.hashCode());
        this.volume = false;
    } // public ViewabilityThread(BootstrapData)

    public void setViewabilityThreadCallback(ViewabilityThreadCallback viewabilityThreadCallback) {
        this.viewabilityThreadCallback = viewabilityThreadCallback;
    }

    public void run() {
        try {
            if (inspectedView.getView().get() == null) {
                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection",
                        LogLevel.ERROR);
            } else {
                boolean focused = false;
                // With no activity, or one already collected, the check starts as unfocused.
                if (currentActivity != null && currentActivity.get() != null) focused = currentActivity.get().hasWindowFocus();
                this.viewabilityManager.startViewabilityCheck(this.inspectedView.getView(), focused, this);

            }
        } catch (Exception e) {
            errorManager.handleError(e);
        } // try - catch
    } // run()


    @Override
    public void viewabilityCheckFinished(View v, float viewable) {
        // The manager's value is scaled by 100, so 0.75 becomes 75.
        float percentViewable = viewable * 100.0F;
        handleBucketsAndIABViewed(percentViewable);
        if (viewabilityThreadCallback != null)
            viewabilityThreadCallback.viewabilityCheckFinished(inspectedView.getView());
    }

    private void handleBucketsAndIABViewed(float percentViewable) {
        if (audioManager != null) {
            // The volume flag only ever turns on; once any check sees music volume above zero,
            // every later bucket record reports sound.
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) volume = true;
        }

        // Time builds up only when recordBuckets accepts the sample and at least half the view is
        // visible. With an interval of 200 and a threshold of 1000, five such checks reach 1000
        // and the sixth sends the report.
        if (bucketsManager.recordBuckets(percentViewable, volume, inspectedViewHashCode) && percentViewable >= 50.0F) {
            if (iabViewabilityCount >= viewableThreasholdMS && !didSendIABViewabilityReport) {
                apiManager.executeViewedRequest(inspectedViewHashCode, bucketsManager.getViewablePortraitAccumulation(),
                        bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(),
                        bucketsManager.getTotalLandscapeAccumulation(), inspectedView.isNative());
                // The flag keeps the viewed request to one per thread object, though the count
                // keeps growing afterwards.
                didSendIABViewabilityReport = true;
            }
            iabViewabilityCount += bootstrapData.getViewabilityInterval();
        } else if (percentViewable <= 50.0F) {
            iabViewabilityCount = 0L;
        }
        // Both notifications go out on every check, whichever branch ran above.
        logsDispatcher.dispatchViewabilityChangedNotification(percentViewable, inspectedViewHashCode);
        logsDispatcher.dispatchViewabilityStateChangedNotification(iabViewabilityCount, inspectedViewHashCode);
    }

} // public class  ViewabilityThread
