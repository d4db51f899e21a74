package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.ValvonexDigitalAudio;
import com.valvonex.sdk.ValvonexDigitalAudioListener;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.DigitalAudioCustomEvent;
import com.valvonex.sdk.task.Task;

/**
 * Holds one digital audio ad's load and start state; the task, action and listener classes in
 * this package and {@link ValvonexDigitalAudio} read and write its fields directly.
 */
public final class DigitalAudioAdController {

    public ValvonexDigitalAudio digitalAudio;
    public Context context;
    public String requestId;
    public ValvonexDigitalAudioListener adListener = null;
    public DigitalAudioCustomEvent customEvent = null;
    public CustomEventConfig adContent = null;
    public Task<Void> showAdTask = null;
    public final AdState adState = new AdState();
    /**
     * Guards the public fields shared by the load, start and listener classes.
     */
    public final Object lock = new Object();

    public DigitalAudioAdController(ValvonexDigitalAudio digitalAudio, String requestId) {
        this.digitalAudio = digitalAudio;
        this.context = digitalAudio.getContext();
        this.requestId = requestId;
    }

    /**
     * Where the ad is in its life: a load may run once, a start only after a load, and once.
     */
    public static final class AdState {
        private boolean loadAttempted = false;
        private boolean loaded = false;
        private boolean startAttempted = false;

        /**
         * True only for the first call until reset().
         */
        public synchronized boolean markLoadAttempted() {
            if (loadAttempted) {
                return false;
            }
            loadAttempted = true;
            return true;
        }

        /**
         * Does not check loadAttempted; callers mark the load only after it succeeds.
         */
        public synchronized void markLoaded() {
            loaded = true;
        }

        /**
         * False before a load has succeeded and on every later call.
         */
        public synchronized boolean markStartAttempted() {
            if (!loaded || startAttempted) {
                return false;
            }
            startAttempted = true;
            return true;
        }

        /**
         * Clears all three flags, so a new load and start may run.
         */
        public synchronized void reset() {
            loadAttempted = false;
            loaded = false;
            startAttempted = false;
        }
    }
}
