package com.bridatra.touiteur;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;

/**
 * Helpers of the app: logging state, settings and colors.
 */
public final class TouiteurUtils {

	private TouiteurUtils() {
	}

	/**
	 * The logs are written to a file in the debuggable builds.
	 */
	public static boolean isLoggingEnabled() {
		// Null before the application context is set, so early logging is off.
		return Touiteur.appContext != null
				&& (Touiteur.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static SharedPreferences getPrefs() {
		return getPrefs(Touiteur.appContext);
	}

	public static SharedPreferences getPrefs(Context context) {
		// A null context falls back to the application context; both read the same settings file.
		return (context == null ? Touiteur.appContext : context).getSharedPreferences(UserPreferences.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Adds the amount to each channel, up to white.
	 */
	public static int GenerateLightColor(int color, int amount) {
		// Color.rgb() makes the result opaque. Example: (200, 100, 50) plus 80 gives (255, 180,
		// 130).
		return Color.rgb(Math.min(255, Color.red(color) + amount), Math.min(255, Color.green(color) + amount),
				Math.min(255, Color.blue(color) + amount));
	}

	public static int generateLighterColor(int color, int amount) {
		return GenerateLightColor(color, amount);
	}

	/**
	 * Takes the amount from each channel, down to black.
	 */
	public static int GenerateDarkColor(int color, int amount) {
		// The result is opaque. Example: (200, 100, 50) minus 80 gives (120, 20, 0).
		return Color.rgb(Math.max(0, Color.red(color) - amount), Math.max(0, Color.green(color) - amount),
				Math.max(0, Color.blue(color) - amount));
	}

	/**
	 * Raises each channel to at least the minimum.
	 */
	public static int GenerateLightColorWithMin(int color, int min) {
		// The result is opaque. Example: (200, 100, 50) with a minimum of 100 gives (200, 100,
		// 100).
		return Color.rgb(Math.max(min, Color.red(color)), Math.max(min, Color.green(color)), Math.max(min, Color.blue(color)));
	}

	public static int generateLightColorWithMin(int color, int min) {
		return GenerateLightColorWithMin(color, min);
	}
}
