/*
 * Copies a map of event values into Crashlytics custom keys named "eventName/key", so "PrefStats"
 * with key "AndroidAPI" becomes "PrefStats/AndroidAPI".
 */
package com.bridatra.touiteur.analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bridatra.touiteur.Touiteur;

import java.util.Map;

final public class CrashlyticsLogger
{

	public static void logCustomKeys(@SuppressWarnings("SameParameterValue") final String eventName, final Map<String, Object> customKeys) {
		// Firebase is initialised first; if no FirebaseApp exists afterwards, the call does
		// nothing.
		Touiteur.initFirebase();
		if (!com.google.firebase.FirebaseApp.getApps(Touiteur.appContext).isEmpty()) {
			// iterate over all the custom keys from the event, check their type and add them
			for (Map.Entry<String, Object> customKeyEntry : customKeys.entrySet()) {
				String key = eventName+"/"+customKeyEntry.getKey();
				// Integer, Long, Boolean, Double and Float keep their types; any other value, null
				// included, is stored through String.valueOf, so null becomes "null".
				if (customKeyEntry.getValue() instanceof Integer) {
					FirebaseCrashlytics.getInstance().setCustomKey(key, (Integer)customKeyEntry.getValue());
				} else if (customKeyEntry.getValue() instanceof Long) {
					FirebaseCrashlytics.getInstance().setCustomKey(key, (Long)customKeyEntry.getValue());
				} else if (customKeyEntry.getValue() instanceof Boolean) {
					FirebaseCrashlytics.getInstance().setCustomKey(key, (Boolean)customKeyEntry.getValue());
				} else if (customKeyEntry.getValue() instanceof Double) {
					FirebaseCrashlytics.getInstance().setCustomKey(key, (Double)customKeyEntry.getValue());
				} else if (customKeyEntry.getValue() instanceof Float) {
					FirebaseCrashlytics.getInstance().setCustomKey(key, (Float)customKeyEntry.getValue());
				} else {
					FirebaseCrashlytics.getInstance().setCustomKey(key, String.valueOf(customKeyEntry.getValue()));
				}
			}
		}
	}

}
