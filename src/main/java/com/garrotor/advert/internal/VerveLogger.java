package com.garrotor.advert.internal;

import com.garrotor.advert.AdSdkLogger;

/**
 * Log of the SDK's background parts (geofencing services): every message goes to
 * {@link AdSdkLogger} at its level; a Throwable is added to the message.
 */
public final class VerveLogger {

	private VerveLogger() {
	}

	/**
	 * A null cause leaves the message unchanged. Otherwise the cause's toString follows a colon,
	 * e.g. "failed: java.io.IOException: timeout".
	 */
	private static String withCause(String msg, Throwable tr) {
		return tr == null ? msg : msg + ": " + tr;
	}

	/**
	 * Verbose has no level of its own and goes out at debug level.
	 */
	public static void verbose(String msg) {
		AdSdkLogger.logDebug(msg);
	}

	public static void info(String msg) {
		AdSdkLogger.logInfo(msg);
	}

	public static void warn(String msg) {
		AdSdkLogger.logWarning(msg);
	}

	public static void warn(String msg, Throwable tr) {
		AdSdkLogger.logWarning(withCause(msg, tr));
	}

	public static void error(String msg) {
		AdSdkLogger.logError(msg);
	}

	public static void error(String msg, Throwable tr) {
		AdSdkLogger.logError(withCause(msg, tr));
	}
}
