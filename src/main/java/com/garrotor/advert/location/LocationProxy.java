/*
 * Keeps one reference location in a private SharedPreferences file and rebuilds it on demand.
 * store writes latitude and longitude as the raw long bits of their doubles, so no precision is
 * lost, along with accuracy, fix time and provider. read reverses this, and after clear the next
 * read returns null.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Keeps the reference location the location handlers measure movement from, across restarts.
 */
final class LocationProxy {

	private static final String PREFS_NAME = "verve_location_reference";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_ACCURACY = "accuracy";
	private static final String KEY_TIME = "time";
	private static final String KEY_PROVIDER = "provider";

	private LocationProxy() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	static void clear(Context context) {
		prefs(context).edit().clear().apply();
	}

	/**
	 * apply writes to disk in the background, but the in-memory preferences change at once, so a
	 * read straight after store already sees the new values.
	 */
	static void store(Context context, Location location) {
		prefs(context).edit()
				.putLong(KEY_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
				.putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
				.putFloat(KEY_ACCURACY, location.getAccuracy())
				.putLong(KEY_TIME, location.getTime())
				.putString(KEY_PROVIDER, location.getProvider())
				.apply();
	}

	/**
	 * @return the stored reference location, or null when none is stored
	 */
	static Location read(Context context) {
		SharedPreferences prefs = prefs(context);
		// Only the latitude key marks a stored location; the other keys are expected to have been
		// written with it by store.
		if (!prefs.contains(KEY_LATITUDE)) {
			return null;
		}
		// "cached" stands in when no provider string was saved, for example when the stored
		// location had a null provider.
		Location location = new Location(prefs.getString(KEY_PROVIDER, "cached"));
		// The 0 defaults only matter when a key is missing; raw bits 0 decode to 0.0 degrees.
		location.setLatitude(Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, 0)));
		location.setLongitude(Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, 0)));
		location.setAccuracy(prefs.getFloat(KEY_ACCURACY, 0));
		location.setTime(prefs.getLong(KEY_TIME, 0));
		return location;
	}
}
