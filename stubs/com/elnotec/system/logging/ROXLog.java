// Stand-in for the ELNOTEC proximity engine (com.elnotec), which cannot be had here: only the members
// the engine facade (ELNOTECEngine) and the ad SDK call. There is no ELNOTEC server and no beacon
// scanning, so no signal is ever reported.
package com.elnotec.system.logging;

import android.util.Log;

public class ROXLog {
    private static final String TAG = "ELNOTEC";
    public static boolean muteLogging = false;

    public static void debug(String message) {
        if (!muteLogging) Log.d(TAG, message);
    }

    public static void info(String message) {
        if (!muteLogging) Log.i(TAG, message);
    }

    public static void warn(String message) {
        if (!muteLogging) Log.w(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        if (!muteLogging) Log.e(TAG, message, throwable);
    }
}
