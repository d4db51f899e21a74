package com.renlarix.sdk;

import android.util.Log;

/**
 * Logs exceptions the SDK catches and carries on from, tagged with the class they came from.
 */
public final class StabilityHelper {

    private static final String TAG = "StabilityHelper";

    private StabilityHelper() {
    }

    public static void logException(Object source, Exception exception) {
        // A null source gives no prefix. Otherwise the message reads like "VideoPlayer: timeout".
        String where = source == null ? "" : source.getClass().getSimpleName() + ": ";
        // The exception is passed along so its stack trace is logged. It must not be null.
        Log.w(TAG, where + exception.getMessage(), exception);
    }
}
