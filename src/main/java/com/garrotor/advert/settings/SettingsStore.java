package com.garrotor.advert.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK settings the app or the SDK itself may change at run time: whether geofencing runs,
 * whether attribution events are shown to the user (alerts), and the partner keyword.
 */
public class SettingsStore {

	private static final String PREFS_NAME = "verve_sdk_settings";
	private static final String KEY_GEOFENCING = "geofencing";
	private static final String KEY_GEOFENCE_ALERT = "geofence_alert";
	private static final String KEY_PARTNER_KEYWORD = "partner_keyword";

	/**
	 * One setting: its current value, and an editor to change it.
	 */
	public static class Setting<T> {
		private final String key;
		private final T defaultValue;

		Setting(String key, T defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		private final SharedPreferences prefs(Context context) {
			return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		}

		private Context context;

		Setting<T> bind(Context context) {
			// Only the application context is kept, so a Setting never holds an activity.
			this.context = context.getApplicationContext();
			return this;
		}

		@SuppressWarnings("unchecked")
		public T getValue() {
			SharedPreferences prefs = prefs(context);
			// An absent key, including one removed by setValue(null), reads as the default.
			if (!prefs.contains(key)) {
				return defaultValue;
			}
			// The stored type follows the default's type. A Boolean default reads a boolean, and
			// anything else, including a null default, reads a String.
			if (defaultValue instanceof Boolean) {
				return (T) Boolean.valueOf(prefs.getBoolean(key, (Boolean) defaultValue));
			}
			return (T) prefs.getString(key, (String) defaultValue);
		}

		public Editor<T> edit(Context context) {
			// Uses the context passed here, not the bound one. Both open the same preferences
			// file.
			return new Editor<T>(prefs(context).edit(), key);
		}
	}

	/**
	 * A change of a setting, stored on commit.
	 */
	public static class Editor<T> {
		private final SharedPreferences.Editor editor;
		private final String key;

		Editor(SharedPreferences.Editor editor, String key) {
			this.editor = editor;
			this.key = key;
		}

		public Editor<T> setValue(T value) {
			// Null removes the key, so the setting returns to its default, e.g. geofencing on
			// again.
			if (value == null) {
				editor.remove(key);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else {
				// Non-Boolean values are stored as String.valueOf(value).
				editor.putString(key, String.valueOf(value));
			}
			return this;
		}

		public boolean commit() {
			// Writes synchronously on the calling thread and returns false if the write failed.
			return editor.commit();
		}
	}

	/**
	 * Whether geofences are monitored; on until turned off.
	 */
	public Setting<Boolean> getGeofencingSetting(Context context) {
		// Each call returns a new Setting. The value lives in the preferences, not in the object.
		return new Setting<Boolean>(KEY_GEOFENCING, Boolean.TRUE).bind(context);
	}

	/**
	 * Whether attribution events are told to the user and the app (notification, broadcast); off
	 * until turned on.
	 */
	public Setting<Boolean> getGeofenceAlertSetting(Context context) {
		return new Setting<Boolean>(KEY_GEOFENCE_ALERT, Boolean.FALSE).bind(context);
	}

	public Setting<String> getPartnerKeywordSetting(Context context) {
		return new Setting<String>(KEY_PARTNER_KEYWORD, null).bind(context);
	}
}
