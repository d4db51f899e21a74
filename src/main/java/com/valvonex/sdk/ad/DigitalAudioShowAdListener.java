/*
 * Runs when the show task ends. Under the controller lock it destroys the task, copies the
 * listener and the ad, and on success pings the stored config's view trackers. The app is then
 * told outside the lock, through onAdStarted or onAdFailedToStart.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.UrlPinger;

/**
 * Reports the outcome of the start task to the app's listener.
 */
public final class DigitalAudioShowAdListener implements TaskListener<Void> {

    final DigitalAudioAdController controller;

    public DigitalAudioShowAdListener(DigitalAudioAdController controller) {
        this.controller = controller;
    }

    @Override
    public void onTaskResult(TaskResult<Void> result) {
        ValvonexDigitalAudioListener listener;
        ValvonexDigitalAudio digitalAudio;
        synchronized (controller.lock) {
            if (controller.showAdTask != null) {
                controller.showAdTask.destroy();
            }
            listener = controller.adListener;
            digitalAudio = controller.digitalAudio;
            // Trackers are pinged only on success and only when the load listener stored a config,
            // so a failed start pings nothing.
            if (result.isSuccess() && controller.adContent != null) {
                UrlPinger.pingUrls(controller.adContent.viewTrackers);
            }
        }
        if (listener == null) {
            return;
        }
        if (result.isSuccess()) {
            listener.onAdStarted(digitalAudio);
        } else {
            listener.onAdFailedToStart(digitalAudio, result.reason);
        }
    }
}
