// Stand-in for the AdMarvel SDK (com.admarvel), which cannot be had here: only the members the
// AdMarvel speech kit adapter calls.
package com.admarvel.android.ads;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.webkit.WebView;

import org.json.JSONObject;

/** The web view an AdMarvel ad runs in, with the audio player its scripts drive. */
public class AdMarvelInternalWebView extends WebView {

    public String audioStartedCallback;
    public String audioCachedCallback;
    public String audioCompletedCallback;
    public String audioPositionChangeCallback;

    private boolean signalShutdown = false;
    private MediaPlayer mediaPlayer;

    public AdMarvelInternalWebView(Context context) {
        super(context);
    }

    public boolean isSignalShutdown() {
        return signalShutdown;
    }

    public void signalShutdown() {
        signalShutdown = true;
        stopAudio();
    }

    public void injectJavaScript(final String script) {
        post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    public void raiseError(String message, String action) {
        injectJavaScript("if (window.mraid) { mraid.fireErrorEvent(" + JSONObject.quote(message) + ", "
                + JSONObject.quote(action) + "); }");
    }

    public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position,
                          String startStyle, String stopStyle, int positionUpdatePeriodMs) {
        stopAudio();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            mediaPlayer.setDataSource(getContext(), android.net.Uri.parse(url));
            mediaPlayer.setLooping(loop);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    callback(audioStartedCallback);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    callback(audioCompletedCallback);
                }
            });
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            raiseError("Cannot play audio", "playAudio");
        }
    }

    public void cacheAudio(String url) {
        callback(audioCachedCallback);
    }

    public void stopAudio() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                // not started
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public int getAudioPosition() {
        try {
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private void callback(String function) {
        if (function != null && function.length() > 0) {
            injectJavaScript("window." + function + "();");
        }
    }
}
