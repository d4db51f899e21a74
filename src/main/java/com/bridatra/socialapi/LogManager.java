package com.bridatra.socialapi;

import android.util.Log;

/**
 * Holds the logger the whole social layer writes to; logcat until the host app sets its own.
 */
public final class LogManager {

	public static Logger logger = new Logger() {
		@Override public int v(String tag, String msg) { return Log.v(tag, msg); }
		@Override public int v(String tag, String msg, Throwable tr) { return Log.v(tag, msg, tr); }
		@Override public int d(String tag, String msg) { return Log.d(tag, msg); }
		@Override public int d(String tag, String msg, Throwable tr) { return Log.d(tag, msg, tr); }
		@Override public int i(String tag, String msg) { return Log.i(tag, msg); }
		@Override public int i(String tag, String msg, Throwable tr) { return Log.i(tag, msg, tr); }
		@Override public int w(String tag, String msg) { return Log.w(tag, msg); }
		@Override public int w(String tag, String msg, Throwable tr) { return Log.w(tag, msg, tr); }
		@Override public int e(String tag, String msg) { return Log.e(tag, msg); }
		@Override public int e(String tag, String msg, Throwable tr) { return Log.e(tag, msg, tr); }
		@Override public int wtf(String tag, String msg) { return Log.wtf(tag, msg); }
		@Override public int wtf(String tag, String msg, Throwable tr) { return Log.wtf(tag, msg, tr); }
	};

	private LogManager() {
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void setLogger(Logger newLogger) {
		if (newLogger != null)
			logger = newLogger;
	}
}
