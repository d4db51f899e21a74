/*
 * Stand-in for the AVID viewability library's (partner build) log helper, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.utils;

import android.util.Log;

public class AvidLogs {

    private static final String TAG = "AVID";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Exception exception) {
        Log.e(TAG, message, exception);
    }
}
