package com.bridatra.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bridatra.touiteur.Touiteur;

import java.lang.ref.WeakReference;

/**
 * Holds where the user's privacy consent is read from: the screen that may ask for it, or none when
 * the app runs in the background (the application context is used then).
 */
public final class ConsentSetter {

	/**
	 * A weak reference, so a closed screen is not kept alive here. Once it is collected, the
	 * application context is used.
	 */
	private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

	private ConsentSetter() {
	}

	/**
	 * @param activity screen able to ask the user, null when nothing is shown
	 */
	public static synchronized void init(Activity activity) {
		ConsentSetter.activity = new WeakReference<Activity>(activity);
	}

	static synchronized Context getContext() {
		Activity a = activity.get();
		// Falls back to Touiteur.appContext.
		return a != null ? a : Touiteur.appContext;
	}

	/**
	 * The consent values are the IAB ones, kept in the default preferences where the ad code reads
	 * them.
	 */
	static SharedPreferences getPreferences() {
		// The default preferences are the same file for the screen and the application context, so
		// the values do not depend on which one is used.
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}
}
