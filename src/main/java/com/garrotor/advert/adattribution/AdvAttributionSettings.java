/*
 * Reads and writes the geofence and iBeacon attribution settings, all kept in one private
 * SharedPreferences file. The two region flags prefer the stored server configuration and fall
 * back to locally saved values only when no configuration is stored. The diagnostic flag, the two
 * task periods and the first-launch marker live only in preferences. Changing the diagnostic mode
 * also notifies GeofenceManager.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.configuration.Configuration;
import com.garrotor.advert.configuration.ConfigurationRequest;
import com.garrotor.advert.internal.HelperStaticPreferences;

/**
 * Settings for Proximity Events functionality
 */
public class AdvAttributionSettings
{
    private static final String PREFS_NAME = "verveapi_geofence";
    /**
     * 4 × 60 × 60 × 1000 = 14400000 ms, returned by getPeriodForSortTask until a period has been
     * stored.
     */
    private static final long DEFAULT_SORT_PERIOD_MS = 14400000; // 4 hours
    /**
     * 15 × 60 × 1000 = 900000 ms, returned by getPeriodForDispatchEventsTask until a period has
     * been stored.
     */
    private static final long DEFAULT_DISPATCH_PERIOD_MS = 15 * 60 * 1000; // 15 minutes

    private static final String KEY_GEOFENCE_ENABLED = "activeGeofencingEnabled";
    private static final String KEY_IBEACON_ENABLED = "iBeaconEnabled";

    private static final String GEOFENCE_PREFS_NAME = "verveapi_geofence";
    private static final boolean DEFAULT_GEOFENCE_ENABLED = true;
    private static final boolean DEFAULT_IBEACON_ENABLED = true;

    private static void setGeofenceEnabled(Context context, boolean enabled)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_GEOFENCE_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Each call builds a request only to read the stored configuration. When one exists, its
     * region flag wins over the saved preference: for example, configuration false and preference
     * true gives false.
     */
    public static boolean isGeofenceEnabled(Context context)
    {
        ConfigurationRequest verveConfigurationRequest = new ConfigurationRequest(null);
        Configuration configuration = verveConfigurationRequest.getStoredConfiguration(context);

        boolean enabledFromConf = DEFAULT_GEOFENCE_ENABLED;

        if(null != configuration)
        {
            // The stored configuration is expected to carry an attribution config object here.
            enabledFromConf = configuration.getAdvAttributionConfig().isGeofenceRegionEnabled();
        }
        else
        {
            // Only when no configuration is stored does the locally saved flag count, and it
            // defaults to enabled.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            enabledFromConf = prefs.getBoolean(KEY_GEOFENCE_ENABLED, DEFAULT_GEOFENCE_ENABLED);

        }

        return enabledFromConf;
    }

    private static void setIBeaconEnabled(Context context, boolean enabled)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IBEACON_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Uses the same precedence as isGeofenceEnabled, but with the iBeacon region flag and the
     * iBeacon preference key.
     */
    public static boolean isIBeaconEnabled(Context context)
    {
        ConfigurationRequest verveConfigurationRequest = new ConfigurationRequest(null);
        Configuration configuration = verveConfigurationRequest.getStoredConfiguration(context);

        boolean enabledFromConf = DEFAULT_IBEACON_ENABLED;

        if(null != configuration)
        {
            enabledFromConf = configuration.getAdvAttributionConfig().isIBeaconRegionEnabled();
        }
        else
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            enabledFromConf = prefs.getBoolean(KEY_IBEACON_ENABLED, DEFAULT_IBEACON_ENABLED);

        }

        return enabledFromConf;
    }

    /**
     * Compares with the stored value first, so GeofenceManager is told only when the mode actually
     * flips. Since the stored value defaults to false, setting false on a fresh install does
     * nothing.
     */
    private static void setDiagnosticMode(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean oldDiagnosticMode = preferences.getBoolean("geofenceDiagnosticModeEnabled", false);
        if (oldDiagnosticMode != enabled) {
            HelperStaticPreferences.storeBoolean(context, PREFS_NAME, "geofenceDiagnosticModeEnabled",
                    enabled);
            GeofenceManager.onDiagnosticModeChanged();
        }
    }

    public static boolean isDiagnosticModeEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean("geofenceDiagnosticModeEnabled", false);
    }

    /**
     * A period of zero or less throws before anything is written, so a bad value never reaches the
     * preferences.
     */
    public static void setPeriodForSortTask(Context context, long timeMillis) {
        if (timeMillis <= 0) {
            throw new IllegalArgumentException("invalid period");
        }
        HelperStaticPreferences.storeLong(context, AdvAttributionSettings.PREFS_NAME, "geofencePeriodForSortTask", timeMillis);
    }

    public static long getPeriodForSortTask(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong("geofencePeriodForSortTask", DEFAULT_SORT_PERIOD_MS);
    }
    
    /**
     * Same check as the sort period: non-positive values throw before storing.
     */
    public static void setPeriodForDispatchEventsTask(Context context, long timeMillis) {
        if (timeMillis <= 0) {
            throw new IllegalArgumentException("invalid period");
        }
        HelperStaticPreferences.storeLong(context, AdvAttributionSettings.PREFS_NAME, "geofencePeriodForDispatchEventsTask", timeMillis);
    }

    public static long getPeriodForDispatchEventsTask(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getLong("geofencePeriodForDispatchEventsTask", DEFAULT_DISPATCH_PERIOD_MS);
    }

    static void setFirstLaunch(Context context, boolean firstLaunch) {
        HelperStaticPreferences.storeBoolean(context, PREFS_NAME, "activeGeofencingFirstLaunch", firstLaunch);
    }

    /**
     * Defaults to true, so a fresh install counts as its first launch until setFirstLaunch stores
     * false.
     */
    static boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean("activeGeofencingFirstLaunch", true);
    }
}
