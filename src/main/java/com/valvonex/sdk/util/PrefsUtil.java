/*
 * Returns a fixed-size list of two SharedPreferences: the application's default preferences and a
 * private file whose name is the package name plus the suffix shown.
 */
package com.valvonex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public final class PrefsUtil {

    public static List<SharedPreferences> getAllPreferences(Context context) {

        return Arrays.asList(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()),
                context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE));
    }
}
