/*
 * Runs one banner show attempt as a task: doWork hands the banner to the custom event together
 * with a show listener, and the task's result is set later from that listener, success on
 * onAdShown and failure with the given reason on onAdFailedToShow. The other listener callbacks
 * forward clicks, expands, collapses and video events to the app's banner listener through
 * SdkEventDispatcher. doDestroy clears the three references, and a later doWork then fails with
 * INVALID_STATE.
 */
package com.valvonex.sdk.task;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.util.SdkEventDispatcher;

public final class ShowBannerAdTask extends Task<Void> {

    private CustomEventBanner customEventBanner;

    ValvonexBanner banner;

    ValvonexBannerListener listener;

    public ShowBannerAdTask(CustomEventBanner customEventBanner,
                            ValvonexBanner banner,
                            ValvonexBannerListener listener) {

        super("ShowBannerAdTask");
        this.customEventBanner = customEventBanner;
        this.banner = banner;
        this.listener = listener;
        // The timeout is read from SdkConfig when the task is constructed, so a remote config
        // applied afterwards does not change it for this task.
        withTimeout(SdkConfig.getShowAdTimeout());
    }

    @Override
    protected void doWork() throws SdkException {

        // Both references are nulled by doDestroy, so this check turns a show after destroy into
        // an INVALID_STATE failure.
        if (banner == null || customEventBanner == null) {
            throw new TaskException(Reason.INVALID_STATE, "Cannot show ad because it is already destroyed");
        }
        
        // The anonymous listener reads listener and banner through the task at callback time, so
        // callbacks arriving after doDestroy pass nulls to the dispatcher.
        CustomEventShowListener showListener = new CustomEventShowListener() {
            @Override
            public void onAdShown() {
                setResult(TaskResult.success(null));
            }

            @Override
            public void onAdFailedToShow(Reason reason) {
                setResult(TaskResult.failure(reason, "Custom event failed to show ad"));
            }

            @Override
            public void onAdClicked() {

                Logger2.debug("ShowBannerAdTask", "Custom event onAdClicked() called");
                SdkEventDispatcher.notifyBannerClicked(listener, banner);
            }

            @Override
            public void onAdExpanded() {

                Logger2.debug("ShowBannerAdTask", "Custom event onAdExpanded() called");
                SdkEventDispatcher.notifyBannerExpanded(listener, banner);
            }

            @Override
            public void onAdCollapsed() {

                Logger2.debug("ShowBannerAdTask", "Custom event onAdCollapsed() called");
                SdkEventDispatcher.notifyBannerCollapsed(listener, banner);
            }

            @Override
            public void onAdVideoStarted() {

                Logger2.debug("ShowBannerAdTask", "Custom event onAdVideoStarted() called");
                SdkEventDispatcher.notifyBannerVideoStarted(listener, banner);
            }

            @Override
            public void onAdVideoCompleted() {

                Logger2.debug("ShowBannerAdTask", "Custom event onAdVideoCompleted() called");
                SdkEventDispatcher.notifyBannerVideoCompleted(listener, banner);
            }

            // Dismissal is only logged; it neither sets a result nor notifies the app's listener.
            @Override
            public void onAdDismissed() {

                Logger2.debug("ShowBannerAdTask", "Custom event onAdDismissed() called");
            }
        };

        // No result is set on this path; it comes only from onAdShown or onAdFailedToShow.
        try {
            customEventBanner.showBannerAd(banner, showListener);
        } catch (Exception e) {
            // Any exception thrown while calling showBannerAd becomes a CUSTOM_EVENT_ERROR failure
            // that carries the exception's text.
            throw new TaskException(Reason.CUSTOM_EVENT_ERROR, "Exception calling showAd() on custom event: " + e.toString());
        }
    }

    @Override
    protected void doDestroy() {
        super.doDestroy();
        customEventBanner = null;
        banner = null;
        listener = null;
    }
}
