/*
 * Checks the ad and marks the start while holding the controller lock, the same lock the load and
 * show listeners take. Because of this, no other holder of the lock can change customEvent or
 * digitalAudio between the check and the startDigitalAudioAd call.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.exception.SdkException;
import com.valvonex.sdk.task.Task;
import com.valvonex.sdk.task.TaskException;

/**
 * Starts the loaded custom event in the digital audio view. It finishes when the start action
 * sets its result.
 */
public final class DigitalAudioShowAdTask extends Task<Void> {

    final DigitalAudioAdController controller;
    final CustomEventShowListener action;

    public DigitalAudioShowAdTask(DigitalAudioAdController controller, String name, CustomEventShowListener action) {
        super(name);
        this.controller = controller;
        this.action = action;
    }

    @Override
    protected void doWork() throws SdkException {
        synchronized (controller.lock) {
            // Checked before the start flag, so a missing event or a destroyed ad fails with
            // INVALID_STATE without using up the one start.
            if (controller.customEvent == null || controller.digitalAudio == null) {
                throw new TaskException(Reason.INVALID_STATE, "Cannot start ad because it is not loaded or already destroyed");
            }
            if (!controller.adState.markStartAttempted()) {
                throw new TaskException(Reason.INVALID_STATE, "Ad has not been loaded or was already started");
            }
            try {
                controller.customEvent.startDigitalAudioAd(controller.digitalAudio, action);
            } catch (Exception ex) {
                throw new TaskException(Reason.CUSTOM_EVENT_ERROR, "Exception calling startAd() on custom event: " + ex.toString());
            }
        }
    }
}
