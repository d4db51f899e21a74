// Stand-in for the Flurry analytics SDK (com.flurry.android), which can't be had: no analytics
// server is reached; a session is open between onStartSession and onEndSession and the events
// logged meanwhile only go to the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryStandIn";
    private static int openSessions;
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) openSessions--;
    }

    public static synchronized boolean isSessionActive() {
        return openSessions > 0;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) Log.d(TAG, "event " + eventId + (parameters == null ? "" : " " + parameters));
    }

    /**
     * These three settings are ignored in this stub, whereas Flurry applies them.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void setVersionName(String versionName) {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
