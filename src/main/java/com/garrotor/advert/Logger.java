package com.garrotor.advert;

/**
 * Log of the SDK's public parts (mediation adapters, demographics, geofencing): every message goes
 * to {@link AdSdkLogger} at its level; a Throwable is added to the message.
 */
public final class Logger {

	private Logger() {
	}

	private static String withCause(String msg, Throwable tr) {
		// A null Throwable leaves the message unchanged; otherwise its toString, e.g. "post
		// failed: java.io.IOException: timeout", is appended, without the stack trace.
		return tr == null ? msg : msg + ": " + tr;
	}

	/**
	 * Logs at debug level, exactly as debug(String).
	 */
	public static void log(String msg) {
		AdSdkLogger.logDebug(msg);
	}

	public static void debug(String msg) {
		AdSdkLogger.logDebug(msg);
	}

	public static void debug(String msg, Throwable tr) {
		AdSdkLogger.logDebug(withCause(msg, tr));
	}

	public static void info(String msg) {
		AdSdkLogger.logInfo(msg);
	}

	public static void warning(String msg) {
		AdSdkLogger.logWarning(msg);
	}

	public static void warning(String msg, Throwable tr) {
		AdSdkLogger.logWarning(withCause(msg, tr));
	}

	public static void error(String msg) {
		AdSdkLogger.logError(msg);
	}

	public static void error(String msg, Throwable tr) {
		AdSdkLogger.logError(withCause(msg, tr));
	}
}
