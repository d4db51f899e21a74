package com.garrotor.advert.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.advert.internal.HelperStaticPreferences;

/**
 * Stores the beacon scanning flag in its own preference file, "verveapi_beacon".
 */
public class BeaconSettings {
	/**
	 * Name to use when storing the ibeacon enabled flag in preferences.
	 */
	private static final String KEY_BEACON_ENABLED = "GeofenceSettings.BeaconEnabled";
	/**
	 * If the flag was never stored, scanning counts as enabled.
	 */
	private static final boolean DEFAULT_BEACON_ENABLED = true;

	private static final String PREFS_NAME = "verveapi_beacon";

	/**
	 * Enables/Disables background ibeacon scanning
	 *
	 * @param context Using the Context to acquire access to shared preferences used internally
	 * @param enabled Enabled or disabled
	 */
	public static void setBeaconEnabled(Context context, boolean enabled) {
		HelperStaticPreferences.storeBoolean(context, PREFS_NAME, KEY_BEACON_ENABLED, enabled);
	}

	/**
	 * Checks if background ibeacon scanning is enabled
	 *
	 * @param context Using the Context to acquire access to shared preferences used internally
	 */
	public static boolean isBeaconEnabled(Context context) {
		// Reads the same file and key that setBeaconEnabled writes through
		// HelperStaticPreferences. If either name changes on one side only, reads fall back to the
		// default.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(KEY_BEACON_ENABLED, DEFAULT_BEACON_ENABLED);
	}
}
