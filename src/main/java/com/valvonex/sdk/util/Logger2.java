/*
 * Wraps android.util.Log. Each method compares its fixed level with SdkConfig.getLogLevel() at the
 * moment of the call, so a change to the level takes effect at once. Every tag is prefixed with
 * VALVONEX_.
 */
package com.valvonex.sdk.util;

import android.util.Log;

/**
 * SDK log output, filtered by the debug level from the server config (SdkConfig.getLogLevel):
 * 0 logs nothing, 1 errors, 2 warnings, 3 info and notices, 4 debug, 5 verbose.
 */
public final class Logger2 {

    private static final String PREFIX = "VALVONEX_";

    /**
     * A message at level n is logged when the configured level is n or higher; with level 3,
     * error, warn and info print, while debug and verbose do not.
     */
    private static boolean enabled(int level) {
        return SdkConfig.getLogLevel() >= level;
    }

    public static void error(String tag, String message) {
        if (enabled(1)) {
            Log.e(PREFIX + tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (enabled(2)) {
            Log.w(PREFIX + tag, message);
        }
    }

    /**
     * warning and notice only delegate to warn and info, so they follow the same levels.
     */
    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled(3)) {
            Log.i(PREFIX + tag, message);
        }
    }

    public static void notice(String tag, String message) {
        info(tag, message);
    }

    public static void debug(String tag, String message) {
        if (enabled(4)) {
            Log.d(PREFIX + tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        if (enabled(5)) {
            Log.v(PREFIX + tag, message);
        }
    }
}
