package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.payload.LatInfo;

import java.util.concurrent.RejectedExecutionException;

/**
 * Utility class to obtain and manage LAT information
 */
public class LatChecker {
    private static final String PREFS_NAME = "Settings.LatInfo";

    private static final String KEY_LAT_ENABLED = "LatEnabled";
    private static final String KEY_LAT_SOURCE = "LatSource";
    private static final String KEY_LAT_DEVICE_ID = "LatDeviceId";

    /**
     * Fetches LAT information for ad tracking in the background.
     * @param context Context required to obtain DeviceId
     * @param listener Callback for receiving the results.
     */
    public void check(Context context, LatCheckerListener listener) {
        try {
            // The task reads the advertising id off the main thread, then saves the result and
            // passes it back to the listener.
            new LatInfoFetchTask(this, context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (RejectedExecutionException e) {
            Logger.logError("Cannot Execute task: " + e.getMessage());

            if (listener != null) {
                listener.onLatInfoReceived(new LatInfo());
            }
        }
    }

    /**
     * Saves LAT info.
     * @param context A context
     * @param latInfo LAT info to be saved
     */
    final void saveLatInfo(Context context, LatInfo latInfo) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        spe.putBoolean(KEY_LAT_ENABLED, latInfo.latEnabled);
        spe.putString(KEY_LAT_SOURCE, latInfo.source);
        spe.putString(KEY_LAT_DEVICE_ID, latInfo.deviceId);

        // apply writes asynchronously, so a readLatInfo that runs at once reads the in-memory
        // values, but the file may not be on disk yet.
        spe.apply();
    }

    /**
     * Reads lat info from shared preferences
     * @param context A context
     * @return LatInfo object
     */
    public static LatInfo readLatInfo(Context context) {
        // If nothing has been saved yet, the defaults are returned: LAT disabled and an empty
        // source and device id.
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final LatInfo info = new LatInfo();

        info.latEnabled = sp.getBoolean(KEY_LAT_ENABLED, false);
        info.source = sp.getString(KEY_LAT_SOURCE, "");
        info.deviceId = sp.getString(KEY_LAT_DEVICE_ID, "");

        return info;
    }

    /**
     * Callback for receiving LatInfo object
     */
    public interface LatCheckerListener {
        /**
         * Received LAT information about current user.
         * @param latInfo Contains LAT information.
         */
        void onLatInfoReceived(LatInfo latInfo);
    }
}
