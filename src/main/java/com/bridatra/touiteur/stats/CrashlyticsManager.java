/*
 * Copies a map of statistics into Crashlytics custom keys, one key per entry, picking the typed
 * setter from each value's runtime class. The whole method is gated by a flag read once from the
 * user's usage-stats preference.
 */
package com.bridatra.touiteur.stats;

import com.crashlytics.android.Crashlytics;
import com.bridatra.touiteur.UserPreferences;

import java.util.Map;

public class CrashlyticsManager {

    /**
     * Read once when the class is initialized, so later changes to the preference do not switch
     * Crashlytics logging on or off in the running process.
     */
    public static final boolean WITH_CRASHLYTICS = UserPreferences.getInstance().getBoolean(UserPreferences.SendUsageStats);

    private CrashlyticsManager() {
    }

    public static void logStats(final String statsTitle, final Map<String, Object> logData) {
        if (WITH_CRASHLYTICS) {
            for (Map.Entry<String, Object> entry : logData.entrySet()) {
                // Keys are namespaced by title, e.g. title "PrefStats" and entry "AndroidAPI" give
                // "PrefStats/AndroidAPI".
                String key = statsTitle + '/' + entry.getKey();
                if (entry.getValue() instanceof Integer) {
                    Crashlytics.setInt(key, (Integer) entry.getValue());

                } else if (entry.getValue() instanceof Long) {
                    Crashlytics.setLong(key, (Long) entry.getValue());

                } else if (entry.getValue() instanceof Boolean) {
                    Crashlytics.setBool(key, (Boolean) entry.getValue());

                } else if (entry.getValue() instanceof Double) {
                    Crashlytics.setDouble(key, (Double) entry.getValue());

                } else if (entry.getValue() instanceof Float) {
                    Crashlytics.setFloat(key, (Float) entry.getValue());

                } else {
                    // Any other type, including null, is stored as its String.valueOf text, so a
                    // null value becomes "null".
                    Crashlytics.setString(key, String.valueOf(entry.getValue()));
                }
            }
        }
    }
}
