/*
 * Passes a custom event's show callbacks to a DigitalAudioAdController. Shown and failed-to-show
 * settle the controller's pending showAdTask with success or failure. A click pings the ad
 * content's click trackers, then tells the app listener. Audio start, audio completion and
 * dismissal go only to the listener, and expand and collapse are only logged. Controller fields
 * are read under controller.lock, while listener calls run outside it.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.UrlPinger;

/**
 * Receives callbacks from the started custom event: start and start failure settle the start
 * task, the other events go to the app's listener.
 */
public final class DigitalAudioShowAdAction implements CustomEventShowListener {

    /**
     * All shared state lives on the controller; this object keeps none of its own.
     */
    final DigitalAudioAdController controller;

    public DigitalAudioShowAdAction(DigitalAudioAdController controller) {
        this.controller = controller;
    }

    /**
     * Takes the listener under the lock and returns it, so the callback itself runs without
     * holding the lock.
     */
    private ValvonexDigitalAudioListener listener() {
        synchronized (controller.lock) {
            return controller.adListener;
        }
    }

    @Override
    public void onAdShown() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdShown() called");
        synchronized (controller.lock) {
            // Null when no show is pending; then the callback only logs.
            if (controller.showAdTask != null) {
                controller.showAdTask.setResult(TaskResult.<Void>success(null));
            }
        }
    }

    @Override
    public void onAdFailedToShow(Reason reason) {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdFailedToShow() called with reason: " + reason);
        synchronized (controller.lock) {
            if (controller.showAdTask != null) {
                // The failure carries the custom event's reason, so the task's caller sees why the
                // start failed.
                controller.showAdTask.setResult(TaskResult.<Void>failure(reason, "Custom event failed to start ad"));
            }
        }
    }

    @Override
    public void onAdClicked() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdClicked() called");
        synchronized (controller.lock) {
            // Trackers are pinged while the lock is held; the listener is then fetched again in a
            // separate locked read.
            if (controller.adContent != null) {
                UrlPinger.pingUrls(controller.adContent.clickTrackers);
            }
        }
        ValvonexDigitalAudioListener listener = listener();
        if (listener != null) {
            listener.onAdClicked(controller.digitalAudio);
        }
    }

    @Override
    public void onAdExpanded() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdExpanded() called");
    }

    @Override
    public void onAdCollapsed() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdCollapsed() called");
    }

    @Override
    public void onAdVideoStarted() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdVideoStarted() called");
        ValvonexDigitalAudioListener listener = listener();
        if (listener != null) {
            listener.onAdAudioStarted(controller.digitalAudio);
        }
    }

    @Override
    public void onAdVideoCompleted() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdVideoCompleted() called");
        ValvonexDigitalAudioListener listener = listener();
        if (listener != null) {
            listener.onAdAudioCompleted(controller.digitalAudio);
        }
    }

    @Override
    public void onAdDismissed() {
        Logger2.debug("DigitalAudioAdController", "Custom event onAdDismissed() called");
        ValvonexDigitalAudioListener listener = listener();
        if (listener != null) {
            listener.onAdDismissed(controller.digitalAudio);
        }
    }
}
