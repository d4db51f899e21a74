/*
 * Answers two date-cutoff questions from the device's current local calendar. It also keeps one
 * persisted flag recording that streaming was disabled. The flag lives in the app's package-named
 * private SharedPreferences: markStreamingDisabled writes it and wasStreamingDisabled reads it
 * back. The key and both of these methods need Touiteur.appContext to be set before first use.
 */
package com.bridatra.touiteur.stream.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridatra.touiteur.Touiteur;

import java.util.Calendar;

public final class StreamingPrefs {
    /**
     * Built once during class initialization, so appContext must already be non-null when the
     * class is first touched.
     */
    public static final String streamingDisabledKey = Touiteur.appContext.getPackageName() + ".PREFS_STREAMING_WAS_DISABLED";

    public final synchronized boolean isAugustCutoffPassed() {
        Calendar prefs = Calendar.getInstance();
        int currentYear = prefs.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 so the month compares as 1 to 12.
        int currentMonth = prefs.get(Calendar.MONTH) + 1;
        int currentDay = prefs.get(Calendar.DAY_OF_MONTH);

        // A later year passes outright. In the cutoff year a later month passes, and in the cutoff
        // month the check includes the cutoff day itself because of >=.
        return (currentYear > 2018 ||
                (currentYear == 2018 && currentMonth > 8) ||
                (currentYear == 2018 && currentMonth == 8 && currentDay >= 16));
    }

    public final synchronized boolean isSeptemberCutoffPassed() {
        Calendar prefs = Calendar.getInstance();
        int currentYear = prefs.get(Calendar.YEAR);
        int currentMonth = prefs.get(Calendar.MONTH) + 1;
        int currentDay = prefs.get(Calendar.DAY_OF_MONTH);

        return (currentYear > 2018 ||
                (currentYear == 2018 && currentMonth > 9) ||
                (currentYear == 2018 && currentMonth == 9 && currentDay >= 16));
    }

    private static SharedPreferences getPrefs() {
        return Touiteur.appContext.getSharedPreferences(Touiteur.appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void markStreamingDisabled() {
        // commit writes to storage synchronously before returning.
        getPrefs().edit().putBoolean(streamingDisabledKey, true).commit();
    }

    public static boolean wasStreamingDisabled() {
        // Defaults to false when the flag was never written.
        return getPrefs().getBoolean(streamingDisabledKey, false);
    }
}
