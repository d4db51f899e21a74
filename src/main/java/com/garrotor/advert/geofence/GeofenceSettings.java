/*
 * Reads and writes geofencing flags and task periods in one SharedPreferences file, one key per
 * setting. Enable, LAT, diagnostic and first-launch flags sit beside the query, sort and dispatch
 * periods that GeofenceBackgroundService schedules with. refreshState turns the effective enable
 * state into an ENABLE or DISABLE event and then has GeofenceUtils update the background service.
 */
package com.garrotor.advert.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.internal.VerveLogger;

/**
 * This class handles geofencing settings
 */
public class GeofenceSettings {

    /**
     * Every accessor opens this file with mode 0, which is Context.MODE_PRIVATE.
     */
    private static final String GEOFENCE_SHARED_PREFS_NAME = "verveapi_geofence";
    private static final String GEOFENCE_ADM_KEY_ENABLE_GEOFENCE = "activeGeofencingEnabled";
    private static final String GEOFENCE_ADM_KEY_ENABLE_DIAGNOSTIC = "geofenceDiagnosticModeEnabled";
    private static final String GEOFENCE_ADM_KEY_REQUEST_PERIOD = "geofencePeriodForQueryTask";
    private static final String GEOFENCE_ADM_KEY_SORT_PERIOD = "geofencePeriodForSortTask";
    private static final String GEOFENCE_ADM_KEY_DISPATCH_PERIOD = "geofencePeriodForDispatchEventsTask";
    private static final String GEOFENCE_ADM_KEY_FIRST_LAUNCH = "activeGeofencingFirstLaunch";
    private static final String GEOFENCE_ADM_KEY_DISABLE_GEOFENCE_LAT = "activeGeofencingLAT";

    public static void refreshState(Context context) {
        boolean active = isActiveGeofencingEnabled(context);
        VerveLogger.info("GeofenceSettings - active geofencing state: " + (active ? "ENABLED" : "DISABLED"));
        // The event reflects the combined state from isActiveGeofencingEnabled, not just the
        // stored enable flag.
        GeofenceEvent.EventType eventType = active ? GeofenceEvent.EventType.ENABLE : GeofenceEvent.EventType.DISABLE;
        GeofenceUtils.broadcastGeofenceEvent(context, eventType, null, null, null);
        GeofenceUtils.updateBackgroundService(context);
    }

    public static boolean isActiveGeofencingEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        boolean result = prefs.getBoolean(GEOFENCE_ADM_KEY_ENABLE_GEOFENCE, false);
        // Enabled needs the enable flag true and the LAT flag false. Example: enable true, LAT
        // true gives false; both default to false, so geofencing starts disabled.
        return result && !isActiveGeofencingLat(context);
    }

    public static final void setActiveGeofencingLat(Context context, boolean toggle) {
    	SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
    	// commit writes synchronously, so a read right after this call sees the new value.
    	prefs.edit().putBoolean(GEOFENCE_ADM_KEY_DISABLE_GEOFENCE_LAT, toggle).commit();
    }
    
    public static final boolean isActiveGeofencingLat(Context context)  {
    	SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
    	return prefs.getBoolean(GEOFENCE_ADM_KEY_DISABLE_GEOFENCE_LAT, false);
    }
    
    public static boolean isDiagnosticModeEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        boolean result = prefs.getBoolean(GEOFENCE_ADM_KEY_ENABLE_DIAGNOSTIC, false);
        return result;
    }

    public static long getQueryPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        // Default 43200000 ms, which is 12 hours, used as the delay of the one-shot query task.
        return prefs.getLong(GEOFENCE_ADM_KEY_REQUEST_PERIOD, 43200000L);
        
    }

    public static long getSortPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        // Default 14400000 ms, which is 4 hours, used as the repeat period of the sort task.
        return prefs.getLong(GEOFENCE_ADM_KEY_SORT_PERIOD, 14400000L);
    }

    public static long getDispatchPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        // Default 900000 ms, which is 15 minutes, used as the repeat period of the dispatch task.
        return prefs.getLong(GEOFENCE_ADM_KEY_DISPATCH_PERIOD, 900000L);
    }

    static void setFirstLaunch(Context context, boolean mode) {
        final SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        prefs.edit().putBoolean(GEOFENCE_ADM_KEY_FIRST_LAUNCH, mode).commit();
    }

    static boolean isFirstLaunch(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GEOFENCE_SHARED_PREFS_NAME, 0);
        // Defaults to true, so the first start sees first-launch mode until the service writes
        // false.
        return prefs.getBoolean(GEOFENCE_ADM_KEY_FIRST_LAUNCH, true);
    }

}
