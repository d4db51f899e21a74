package com.bridatra.touiteur;

import android.app.Activity;

/**
 * The settings of the app: keeps whether a changed setting only applies once the app restarts.
 */
public final class TouiteurPreferences {

	private static boolean restartNeeded;

	private TouiteurPreferences() {
	}

	/**
	 * A setting changed that applies only after a restart: the user is told so.
	 */
	public static void notifyRestart(Activity activity) {
		restartNeeded = true;
		if (activity != null)
			ToastUtils.showShortToast(activity, R.string.msg_restart);
	}

	/**
	 * @return false when a changed setting waits for a restart of the app
	 */
	public static boolean canApplyWithoutRestart(Activity activity) {
		return !restartNeeded;
	}
}
