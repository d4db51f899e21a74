/*
 * Receives the load task's outcome. On success it records the result on the shared controller
 * under the controller's lock, then tells the app's listener after the lock is released. The
 * listener and the ad are copied inside that one synchronized block, so app callbacks never run
 * while the lock is held. A failed result changes no controller state, so the load-attempted flag
 * stays set and another load on this controller is refused unless the state is reset.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.customevent.CustomEventRegistry;
import com.valvonex.sdk.customevent.DigitalAudioCustomEvent;
import com.valvonex.sdk.task.BannerMediatorResult;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskListener;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Logger2;

/**
 * Handles the end of a digital audio load: it stores the loaded custom event and reports loaded,
 * or reports the failure.
 */
public final class DigitalAudioLoadAdListener implements TaskListener<BannerMediatorResult> {

    final DigitalAudioAdController controller;
    final Task task;

    public DigitalAudioLoadAdListener(DigitalAudioAdController controller, Task task) {
        this.controller = controller;
        this.task = task;
    }

    @Override
    public void onTaskResult(TaskResult<BannerMediatorResult> taskResult) {
        // The task is destroyed first on every path; the result is already in hand, so nothing
        // below needs the task.
        task.destroy();
        ValvonexDigitalAudioListener listener;
        ValvonexDigitalAudio digitalAudio;
        synchronized (controller.lock) {
            listener = controller.adListener;
            digitalAudio = controller.digitalAudio;
            if (taskResult.isSuccess()) {
                BannerMediatorResult result = taskResult.result;
                // A null digitalAudio is read as a destroyed ad. The return also skips the
                // listener, so the app gets neither a loaded nor a failed callback.
                if (digitalAudio == null) {
                    // Destroyed while loading: the loaded custom event is released again.
                    Logger2.debug("DigitalAudioAdController", "Unreserving custom event because ad was destroyed while loading");
                    CustomEventRegistry.unregister(result.customEvent);
                    result.customEvent.destroy();
                    return;
                }
                controller.customEvent = (DigitalAudioCustomEvent) result.customEvent;
                controller.adContent = result.config;
                // All three fields are set under the lock the show task also holds, so
                // markStartAttempted there can succeed only once the custom event is stored.
                controller.adState.markLoaded();
            }
        }
        if (listener == null) {
            return;
        }
        if (taskResult.isSuccess()) {
            listener.onAdLoaded(digitalAudio);
        } else {
            listener.onAdFailedToLoad(digitalAudio, taskResult.reason);
        }
    }
}
