/*
 * Static logging front end: each level helper builds a tag from the service flag, the numeric
 * version and the caller's simple class name, prefixes the message with "------- " and passes both
 * to one shared LogInFile. The file logger is created lazily on first request, only when
 * TouiteurUtils reports logging enabled, and is then registered with FLog; a failure leaves it
 * null so a later call tries again. The last tags built are kept in the static fields tag and
 * serviceTag.
 */
package com.bridatra.touiteur.log;

import android.util.Log;

import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurUtils;
import com.belletec.logutils.FLog;
import com.belletec.logutils.FLoggerWrapTagged;
import com.belletec.logutils.FileLogger;

import java.io.IOException;

public final class TouiteurLog {

	public static final String TAG_SNACKBAR = "[SNACKBAR_DUPLICATION] ";
	private static String tag;
	private static String serviceTag;
	private static RotatingLog fileLogger;

	static public String getVersion(boolean withText) {
		// withText picks the display form; otherwise the numeric code comes back as a string, so
		// getVersion(false) is "628024".
		return withText ? "6.28" : String.valueOf(628024);
	}

	/**
	 * Example: getTAG(false, Foo.class) gives "Plume_628024 Foo", and a null class drops the space
	 * and name, giving "Plume_628024". The result also overwrites tag or serviceTag on each call.
	 */
	static public String getTAG(final boolean isService, Class<?> clazz) {
		if (!isService) {
			tag = "Plume_" + getVersion(false) + (clazz==null?"":" "+clazz.getSimpleName());
			return tag;
		} else {
			serviceTag = "PlumeService_" + getVersion(false) + (clazz==null?"":" "+clazz.getSimpleName());
			return serviceTag;
		}
	}

	static public FileLogger getFilelogger(Class<?> clazz) {
		// Created at most once; while it stays null, because logging is off or creation failed,
		// each call tries again. A null Touiteur.appContext surfaces as the NullPointerException
		// caught below.
		if (fileLogger==null && TouiteurUtils.isLoggingEnabled()) {
			try {
				fileLogger = new RotatingLog(Touiteur.appContext);
				// Uses the same threshold as the Crashlytics copying in LogInFile, and sets a size
				// limit of 50000 through setMaxFileSize.
				fileLogger.setLogLevel(LogInFile.logLevel);
				fileLogger.setMaxFileSize(50000L);
				// The logger is registered with FLog only after its level and size are set.
				FLog.setFileLogger(fileLogger);
			} catch (NullPointerException e) {
				Log.w(getTAG(false, clazz), "Can't use the file logger", e);
				// Reset so that a logger whose setup threw partway is not returned, and the next
				// call retries from scratch.
				fileLogger = null;
			} catch (IOException e) {
				Log.w(getTAG(false, clazz), "Can't use the file logger", e);
				fileLogger = null;
			}
		}
		return fileLogger;
	}

	/**
	 * Single LogInFile shared by every helper below and by stream; it is declared before stream,
	 * so it is already set when stream is built.
	 */
	private static final LogInFile logger = new LogInFile();

	public static LogInFile getLogger() {
		return logger;
	}

	/**
	 * Logs the work of the streams.
	 */
	public static final FLoggerWrapTagged stream = new FLoggerWrapTagged(logger, "PlumeStream");

	/**
	 * The shorter overloads default isService to false or the class to null and forward to the
	 * four-argument form, which does the logging.
	 */
	static public void e(Class<?> t, String msg, Throwable e) {
		e(t, false, msg, e);
	}

	static public void e(Class<?> t, String msg) {
		e(t, false, msg);
	}

	static public void e(Class<?> t, boolean isService, String msg, Throwable e) {
		// Each message gets the "------- " prefix, so "failed" is logged as "------- failed".
		logger.e(getTAG(isService, t), "------- "+msg, e);
	}

	static public void e(Class<?> t, boolean isService, String msg) {
		logger.e(getTAG(isService, t), "------- "+msg);
	}

	static public void e(boolean isService, String msg, Throwable e) {
		e(null, isService, msg, e);
	}

	static public void w(boolean isService, String msg, Throwable e) {
		w(null, isService, msg, e);
	}

	static public void e(boolean isService, String msg) {
		e(null, isService, msg);
	}

	static public void w(boolean isService, String msg) {
		w(null, isService, msg);
	}

	static public void w(Class<?> t, String msg, Throwable e) {
		w(t, false, msg, e);
	}

	static public void w(Class<?> t, String msg) {
		w(t, false, msg);
	}

	static public void w(Class<?> t, boolean isService, String msg, Throwable e) {
		logger.w(getTAG(isService, t), "------- "+msg, e);
	}

	static public void w(Class<?> t, boolean isService, String msg) {
		logger.w(getTAG(isService, t), "------- "+msg);
	}

	static public void i(Class<?> t, String message) {
		i(t,false, message);
	}

	static public void i(Class<?> t, String message, Throwable e) {
		i(t,false, message, e);
	}

	static public void i(Class<?> t, boolean isService, String message) {
		logger.i(getTAG(isService, t), "------- "+message);
	}

	static public void i(Class<?> t, boolean isService, String message, Throwable e) {
		logger.i(getTAG(isService, t), "------- "+message, e);
	}

	static public void d(Class<?> t, String message, Throwable e) {
		d(t, false, message, e);
	}

	static public void d(Class<?> t, String message) {
		d(t, false, message);
	}

	static public void d(Class<?> t, boolean isService, String message, Throwable e) {
        logger.d(getTAG(isService, t), "------- "+message, e);
    }

    static public void d(Class<?> t, boolean isService, String message) {
        logger.d(getTAG(isService, t), "------- "+message);
    }

    static public void d(boolean isService, String message) {
        d(null, isService, message);
    }

    static public void v(Class<?> t, String message) {
		v(t, false, message);
	}

	static public void v(Class<?> t, boolean isService, String message) {
		logger.v(getTAG(isService, t), "------- "+message);
	}

	static public void v(boolean isService, String message) {
		v(null, isService, message);
	}

	static public void wtf(Class<?> t, String msg, Throwable e) {
		wtf(t, false, msg, e);
	}

	static public void wtf(Class<?> t, boolean isService, String msg, Throwable e) {
		logger.wtf(getTAG(isService, t), "------- "+msg, e);
	}

}
