/*
 * Static helpers that each write one typed value into a named private SharedPreferences file and
 * commit it with apply, so the call returns before the write reaches disk. Each call opens the
 * file by name, so calls that use the same name share one store.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class HelperStaticPreferences {

	public static void storeString(Context context, String prefsName, String key, String value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public static void storeBoolean(Context context, String prefsName, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public static void storeInt(Context context, String prefsName, String key, int value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void storeLong(Context context, String prefsName, String key, long value) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	/**
	 * Unlike the helpers above, this takes the preferences object itself and removes every key
	 * from it.
	 */
	public void clear(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}
}
