/*
 * Commits a SharedPreferences edit through apply(), which writes to disk asynchronously and
 * reports no success result.
 */
package com.bridatra.utils;

import android.content.SharedPreferences;

public class PreferenceEditor {
	
	public static void apply(SharedPreferences.Editor e) {
		e.apply();
	}
}
