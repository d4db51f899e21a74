// Stand-in for the AdMarvel SDK (com.admarvel), which cannot be had here: only the members the
// AdMarvel speech kit adapter calls.
package com.admarvel.android.util;

import android.util.Log;

public class Logging {
    public static void log(String message) {
        Log.d("AdMarvel", message);
    }
}
