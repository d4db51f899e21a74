// Stand-in for the Nuance SpeechKit wrapper of the AdMarvel speech kit adapter, whose speech engine
// (Nuance SpeechKit) cannot be had here: only the members the adapter calls. There is no speech
// server, so every recognition or speech request ends in an error.
package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NuanceSpeechKit {

    public enum State { IDLE, INITIALIZING, RECORDING, PROCESSING, SPEAKING, ERROR }

    public enum CustomWordsOp { Add, Remove }

    public interface Listener {
        void onAudioLevelUpdate(double audioLevel);
        void onAudioSampleUpdate(double sampleLevel);
        void onResults();
        void onError();
        void onStateChange(State state);
        void onCustomWordsAdded();
        void onCustomWordsDeleted();
    }

    public static class Result {
        private final String text;
        private final int score;

        public Result(String text, int score) {
            this.text = text;
            this.score = score;
        }

        public String getResultString() {
            return text;
        }

        public int getResultScore() {
            return score;
        }
    }

    private Listener listener;
    private State state = State.IDLE;
    private List<Result> results = null;
    private final Set<String> customWords = new LinkedHashSet<>();

    public void setSpeechKitListener(Listener listener) {
        this.listener = listener;
    }

    public void initialize(String appId, String server, int port, byte[] appKey, Context context) {
        state = State.IDLE;
    }

    public void logEvent(String adNetworkId, String siteId, String bannerId) {
    }

    public void stopActions() {
        setState(State.IDLE);
    }

    public void textToSpeech(String text, String speakerName) {
        fail();
    }

    public void startRecording(String locale) {
        results = new ArrayList<>();
        fail();
    }

    public void startSampleRecording() {
        fail();
    }

    public void endRecording() {
        setState(State.IDLE);
    }

    public void updateCustomWords(final CustomWordsOp op, String[] words) {
        if (op == CustomWordsOp.Add) {
            customWords.addAll(Arrays.asList(words));
        } else {
            customWords.removeAll(Arrays.asList(words));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (op == CustomWordsOp.Add) {
                    listener.onCustomWordsAdded();
                } else {
                    listener.onCustomWordsDeleted();
                }
            }
        });
    }

    public void release() {
        stopActions();
        listener = null;
    }

    public List<Result> getResults() {
        return results;
    }

    public State getState() {
        return state;
    }

    private void setState(final State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onStateChange(newState);
        }
    }

    private void fail() {
        setState(State.ERROR);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }
}
