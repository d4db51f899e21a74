/*
 * Static facade for app logging: each helper builds a tag from a class and a service flag,
 * prefixes the message with dashes and hands it to one shared FirebaseLogger. getFileLogger lazily
 * creates the Plume file logger, applies the shared level and a size limit, and registers it with
 * FLog; FirebaseLogger calls it for levels at or past I.
 */
package com.bridatra.touiteur.log;

import android.util.Log;

import com.bridatra.touiteur.Touiteur;
import com.belletec.logutils.FLog;
import com.belletec.logutils.FileLogger;

import java.io.IOException;

public final class PlumeLog {
	private static final FirebaseLogger logger;

	static {
		logger = new FirebaseLogger();
	}

	private static PlumeFileLogger fileLogger;
	
	private static String plumeTag;

	/**
	 * With off false the tag is Plume_ plus getVersion(false); with off true it is PlumeService_
	 * instead. Either is followed by a space and the class's simple name unless clazz is null. The
	 * result is also stored in the matching static field, which each call overwrites.
	 */
	public static String buildTag(boolean off, Class<?> clazz) {
		if (!off) {
			plumeTag = "Plume_"+getVersion(false)+(clazz==null?"":" "+clazz.getSimpleName());
			return plumeTag;
		}
		plumeServiceTag = "PlumeService_"+getVersion(false)+(clazz==null?"":" "+clazz.getSimpleName());
		return plumeServiceTag;
	}

	private static String plumeServiceTag;

	public static FileLogger getFileLogger(Class<?> clazz) {
		// Created on the first successful call only. On failure the field stays null, so a later
		// call retries, and callers must handle a null return.
		if (fileLogger == null) {
			try {
				fileLogger = new PlumeFileLogger(Touiteur.appContext);
				fileLogger.setLogLevel(FirebaseLogger.logLevel);
				fileLogger.setMaxFileSize(50_000L);
				FLog.setFileLogger(fileLogger);
			} catch (NullPointerException e) {
				Log.w(buildTag(false, clazz), "Can't use the file logger", e);
				fileLogger = null;
			} catch (IOException e) {
				Log.w(buildTag(false, clazz), "Can't use the file logger", e);
				fileLogger = null;
			}
		}

		return fileLogger;
	}

	public static FirebaseLogger getLogger() {
		return logger;
	}

	public static void error(Class<?> clazz, String s, Throwable e) {
		logError(clazz, s, e);
	}

	public static void error(Class<?> clazz, String s) {
		logError(clazz, s);
	}

	public static void logError(Class<?> clazz, String s, Throwable e) {
		logError(clazz,false,s,e);
	}

	public static void logError(Class<?> clazz, boolean off, String s, Throwable e) {
		logger.e(buildTag(off, clazz),"------- "+s,e);
	}

	public static void logInfo(Class<?> clazz, String s) {
		logInfo(clazz,false,s);
	}

	public static void logInfo(Class<?> clazz, boolean off, String s) {
		logger.i(buildTag(off, clazz),"------- "+s);
	}

	public static void logDebug(Class<?> clazz, String s) {
		logDebug(clazz,false,s);
	}

	public static void logDebug(Class<?> clazz, boolean off, String s) {
		logger.d(buildTag(off, clazz),"------- "+s);
	}

	public static void logVerbose(Class<?> clazz, String s) {
		logVerbose(clazz,false,s);
	}

	public static void logVerbose(Class<?> clazz, boolean off, String s) {
		logger.v(buildTag(off, clazz),"------- "+s);
	}

	public static void logWtf(Class<?> clazz, String s, Throwable e) {
		logWtf(clazz,false,s,e);
	}

	public static void logWtf(Class<?> clazz, boolean off, String s, Throwable e) {
		logger.wtf(buildTag(off, clazz),"------- "+s,e);
	}

	/**
	 * Without a throwable, FirebaseLogger.e writes only a breadcrumb and records no exception.
	 */
	public static void logError(Class<?> clazz, String s) {
		logger.e(buildTag(false, clazz),"------- "+s);
	}

	public static void logWarning(Class<?> clazz, String s, Throwable e) {
		logger.w(buildTag(false, clazz),"------- "+s,e);
	}

	public static void logWarning(Class<?> clazz, String s) {
		logger.w(buildTag(false, clazz),"------- "+s);
	}

	public static void logWarning(Class<?> clazz, boolean off, String s) {
		logger.w(buildTag(off, clazz),"------- "+s);
	}

	public static void logInfo(Class<?> clazz, String s, Throwable e) {
		logger.i(buildTag(false, clazz),"------- "+s,e);
	}

	public static void logDebug(Class<?> clazz, String s, Throwable e) {
		logger.d(buildTag(false, clazz),"------- "+s,e);
	}

	/**
	 * extended picks the dotted form; the compact form is the one built into every tag.
	 */
	public static String getVersion(boolean extended) {
		if (extended) {
			return "6.30.22";
		}
		return "630852";
	}
}
