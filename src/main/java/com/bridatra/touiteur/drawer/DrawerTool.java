package com.bridatra.touiteur.drawer;

import android.content.Intent;

import com.bridatra.touiteur.ColumnActivity;
import com.bridatra.touiteur.TouiteurPreferences;
import com.bridatra.touiteur.log.TouiteurLog;

/**
 * Targets of the drawer's secondary entries that leave the columns screen: settings, support,
 * feature request and beta sign-up. The tree names no address for support, feature requests or
 * the beta, so picking one of those only logs the request.
 */
final class DrawerTool {

	/**
	 * No instances: only the static entry points are used.
	 */
	private DrawerTool() {
	}

	/**
	 * Opens the settings; the columns screen reads their result (request 1, result 1 when a
	 * setting changed).
	 */
	static void startSettings(ColumnActivity activity) {
		activity.startActivityForResult(new Intent(activity, TouiteurPreferences.class), 1);
	}

	static void startSupport(ColumnActivity activity) {
		unavailable(activity, "support");
	}

	static void startFeatureRequest(ColumnActivity activity) {
		unavailable(activity, "feature request");
	}

	static void startBetaOptIn(ColumnActivity activity) {
		unavailable(activity, "beta sign-up");
	}

	/**
	 * Only logs; nothing is opened and the activity is shown through its toString.
	 */
	private static void unavailable(ColumnActivity activity, String screen) {
		TouiteurLog.w(DrawerTool.class, "no " + screen + " screen in this build for " + activity);
	}
}
