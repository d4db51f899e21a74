package org.calrevio.asyncdb;

/**
 * Log output used by the database helpers to report their loading and failures.
 */
public interface Logger {
	/**
	 * The same shapes as the Android Log methods, with d, i, w and e levels.
	 */
	int d(String tag, String msg);

	int d(String tag, String msg, Throwable tr);

	int i(String tag, String msg);

	int i(String tag, String msg, Throwable tr);

	int w(String tag, String msg);

	int w(String tag, String msg, Throwable tr);

	int e(String tag, String msg);

	int e(String tag, String msg, Throwable tr);
}
