/*
 * A single shared logger that forwards every level call to LogManager.logger and returns that
 * call's int result unchanged. The one-letter methods do the forwarding, and the long-named
 * methods call the short ones, so both sets of names reach the same logger.
 */
package com.bridatra.socialapi;

/**
 * Logger of the social layer under its long level names as well; every call goes to
 * {@link LogManager#logger}.
 */
public final class AppLogger implements Logger {

	/**
	 * The constructor is private, so this object is the only instance; logger and both getters
	 * hand out the same object.
	 */
	public static final AppLogger instance = new AppLogger();
	public static final AppLogger logger = instance;

	private AppLogger() {
	}

	public static AppLogger getInstance() {
		return instance;
	}

	public static AppLogger getLogger() {
		return instance;
	}

	/**
	 * LogManager.logger is read on each call rather than kept here, so the logger this forwards to
	 * is whatever that field holds at the time of the call.
	 */
	@Override public int v(String tag, String msg) { return LogManager.logger.v(tag, msg); }
	@Override public int v(String tag, String msg, Throwable tr) { return LogManager.logger.v(tag, msg, tr); }
	@Override public int d(String tag, String msg) { return LogManager.logger.d(tag, msg); }
	@Override public int d(String tag, String msg, Throwable tr) { return LogManager.logger.d(tag, msg, tr); }
	@Override public int i(String tag, String msg) { return LogManager.logger.i(tag, msg); }
	@Override public int i(String tag, String msg, Throwable tr) { return LogManager.logger.i(tag, msg, tr); }
	@Override public int w(String tag, String msg) { return LogManager.logger.w(tag, msg); }
	@Override public int w(String tag, String msg, Throwable tr) { return LogManager.logger.w(tag, msg, tr); }
	@Override public int e(String tag, String msg) { return LogManager.logger.e(tag, msg); }
	@Override public int e(String tag, String msg, Throwable tr) { return LogManager.logger.e(tag, msg, tr); }
	@Override public int wtf(String tag, String msg) { return LogManager.logger.wtf(tag, msg); }
	@Override public int wtf(String tag, String msg, Throwable tr) { return LogManager.logger.wtf(tag, msg, tr); }

	/**
	 * Not every level has a long name with a Throwable: verbose, info and warn take none, and wtf
	 * has no long name at all.
	 */
	public int verbose(String tag, String msg) { return v(tag, msg); }
	public int debug(String tag, String msg) { return d(tag, msg); }
	public int debug(String tag, String msg, Throwable tr) { return d(tag, msg, tr); }
	public int info(String tag, String msg) { return i(tag, msg); }
	public int warn(String tag, String msg) { return w(tag, msg); }
	public int error(String tag, String msg) { return e(tag, msg); }
	public int error(String tag, String msg, Throwable tr) { return e(tag, msg, tr); }
}
