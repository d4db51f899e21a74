package com.garrotor.advert.internal;

import android.content.ContentValues;

import com.garrotor.advert.AdSdkLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class offers a central logging class. The ability to control all logging
 * or operations without a machine specific setting is a important for the Ad
 * SDK.
 * 
 */
public class Logger {
	/**
	 * Internal flag to turn debug output on or off.
	 */
	private static final boolean debugOutput = false;
		
	/**
	 * Internal flag to turn warning/Info output on or off.
	 */
	private static final boolean infoOutput = false;
		
	/**
	 * Tag only reaches the overloads, which pass the message on to AdSdkLogger without it.
	 */
	private final static String TAG = "adcell";

	private Logger() {
	}

    /**
     * Same as logDebug.
     */
    public static void log(String msg) {
        logDebug(TAG, msg);
    }

    /**
     * Same as logDebug.
     */
    public static void debug(String msg) {
        logDebug(TAG, msg);
    }

    public static void debug(String msg, Throwable tr) {
        logDebug(TAG, msg, tr);
    }

    public static void logDebug(String msg) {
        logDebug(TAG, msg);
    }

    public static void logDebug(String tag, String msg) {
		// Every non-empty overload ends up in AdSdkLogger.logDebug, so errors and warnings go out
		// at debug level. The tag and Throwable are dropped.
		AdSdkLogger.logDebug(msg);
    }
	
    public static void logDebug(String msg, Throwable tr) {
        logDebug(TAG, msg, tr);
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        AdSdkLogger.logDebug(msg);
	}
	
    public static void logWarning(String msg, Throwable tr) {
        logWarning(TAG, msg, tr);
    }

    public static void logWarning(String tag, String msg, Throwable tr) {
        AdSdkLogger.logDebug(msg);
	}
	
    public static void logWarning(String msg) {
        logWarning(TAG, msg);
    }

    /**
     * Warnings without a Throwable are discarded, unlike logWarning(tag, msg, tr).
     */
    public static void logWarning(String tag, String msg) {
	}

    public static void logError(String msg) {
        logError(TAG, msg);
	}
	
    public static void logError(String tag, String msg) {
        AdSdkLogger.logDebug(msg);
	}
	
    /**
     * Discards the message and throwable entirely, unlike logError(tag, msg).
     */
    public static void logError(String tag, String msg, Throwable tr) {
	}

    public static void logInfo(String string) {
	}
	
	/** 
	 * This method returns if debug is enabled.
	 * 
	 * @return Result true (debug is enabled) or 
	 * 	false (debug is not enabled).
	 */
	public static boolean isDebugEnabled(){
		// Both flags are compile-time false, so this always returns false.
		if (infoOutput || debugOutput){
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the given input stream unchanged.
	 * 
	 * @param name
	 *            A name descriping the stream, such as the URL it came from.
	 * @param is
	 *            The input stream.
	 * 
	 * @return The same input stream.
	 * 
	 * @throws IOException
	 */
	public static InputStream debugDump(String name, InputStream is) throws IOException {
		// The stream is not read or wrapped; callers get back the same object.
		return is;
	}

	/**
	 * Assertion hook; does nothing.
	 * 
	 * @param assertTrue
	 *            This is the value of the assert.
	 */
	public static void assertTrue(boolean assertTrue) {
	}

	/**
	 * Database insert hook; does nothing.
	 * 
	 * @param tableName
	 *            This is the table name that this database query is running
	 *            against.
	 * @param values
	 *            The set of values to insert.
	 */
	public static void logDBInsert(String tableName,
			ContentValues values) {
	}

	/**
	 * Database update hook; does nothing.
	 * 
	 * @param tableName
	 *            This is the table name that this database query is running
	 *            against.
	 * @param values
	 *            The set of values to update.
	 */
	public static void logDBUpdate(String tableName,
			ContentValues values) {
	}
	
}
