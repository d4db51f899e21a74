/*
 * Reports changes in a stream's volume as a fraction of its maximum, and can also read that
 * fraction once on demand. start registers a VolumeObserver on the system settings uri tree. On
 * each settings change the observer re-reads the stream volume and calls the handler only when the
 * level differs from the last one seen. Each helper keeps at most one observer, because start
 * unregisters any previous one before registering a new one.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.garrotor.advert.AdSdkLogger;

public class AudioVolumeObserverHelper {

    public interface onAudioVolumeChanged {
        void onVolumeChanged(int streamType, float volume);
    }

    private VolumeObserver observer;


    public void start(Context context, final int streamType, final onAudioVolumeChanged handler) {
        stop(context);

        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one, and onChange is delivered on that thread.
        Handler mainThread = new Handler();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.observer = new VolumeObserver(mainThread, audio, streamType, handler);
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.observer);
    }

    public void stop(Context context) {
        if (this.observer != null) {
            context.getContentResolver().unregisterContentObserver(this.observer);
            this.observer = null;
        }
    }

    /**
     * Example: volume 7 with a maximum of 15 gives 0.4667. A maximum below 1 returns the raw level
     * unchanged, as a float.
     */
    static float getVolumeFraction(AudioManager audioManager, int streamType, int volume) {
        int maxVolume = audioManager.getStreamMaxVolume(streamType);

        if (maxVolume < 1) {
            return volume;
        }

        return (float) volume / (float) maxVolume;
    }

    /**
     * Any failure from the AudioManager, such as a null service, is rethrown as
     * AudioVolumeException with the original message. A negative fraction is rejected as well.
     */
    public static float getMediaVolume(Context context, int streamType) throws AudioVolumeException {
        float volume = 0.0f;
        AudioManager audio;

        try {
            audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            volume = getVolumeFraction(audio, streamType, audio.getStreamVolume(streamType));
        } catch (Exception e) {
            throw new AudioVolumeException(e.getMessage());
        }

        if (volume < 0.0f) {
            throw new AudioVolumeException("Invalid volume received!");
        }

        return volume;
    }

    static class VolumeObserver extends ContentObserver {

        private final AudioManager audioManager;
        private final int streamType;
        private int lastVolume;
        private final onAudioVolumeChanged listener;

        public VolumeObserver(Handler handler, AudioManager audioManager, int streamType, onAudioVolumeChanged listener) {
            super(handler);
            this.audioManager = audioManager;
            this.streamType = streamType;
            this.listener = listener;
            this.lastVolume = audioManager.getStreamVolume(this.streamType);
        }

        /**
         * Changes to unrelated settings also trigger this callback, so the level is compared with
         * lastVolume and only real changes reach the listener.
         */
        @Override
        public void onChange(boolean selfChange) {
            int currentVolume = this.audioManager.getStreamVolume(this.streamType);

            if (currentVolume != this.lastVolume) {
                this.lastVolume = currentVolume;

                this.listener.onVolumeChanged(this.streamType, AudioVolumeObserverHelper.getVolumeFraction(this.audioManager, this.streamType, currentVolume));
            }
        }
    }

    public static class AudioVolumeException extends Exception {
        private final String errorString;

        public AudioVolumeException(String reason) {
            super(reason);
            // buildMessage logs the reason at debug level and returns it unchanged, so errorString
            // equals the message. A null message becomes the text "null" through
            // StringBuilder.append.
            this.errorString = buildMessage();
        }

        private String buildMessage() {
            String reason = getMessage();
            StringBuilder errorMessage = new StringBuilder();

            AdSdkLogger.logDebug("VrvSDKBridge: " + reason);

            if (!TextUtils.isEmpty(errorMessage.toString())) {
                errorMessage.append(", ");
            }

            errorMessage.append(reason);

            return errorMessage.toString();
        }

        public String getErrorString() {
            return this.errorString;
        }
    }
}
