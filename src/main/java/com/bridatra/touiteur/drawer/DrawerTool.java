package com.bridatra.touiteur.drawer;

import com.bridatra.touiteur.ColumnActivity;
import com.bridatra.touiteur.log.TouiteurLog;

/**
 * Targets of the drawer's secondary entries that leave the columns screen: settings, support,
 * feature request and beta sign-up. None of these screens is part of this build, so picking one
 * only logs the request.
 */
final class DrawerTool {

	private DrawerTool() {
	}

	static void startSettings(ColumnActivity activity) {
		unavailable(activity, "settings");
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

	private static void unavailable(ColumnActivity activity, String screen) {
		TouiteurLog.w(DrawerTool.class, "no " + screen + " screen in this build for " + activity);
	}
}
