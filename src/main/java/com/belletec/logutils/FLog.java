/*
 * Routes every v, d, i, w, e and wtf call along two separate paths: the Android log, gated by a
 * switch, and a shared FileLogger, which does its own level filtering. Both targets sit in static
 * volatile fields, so a setter called on one thread is seen by logging calls on any other, and
 * either can be changed at any time with no required call order.
 */
package com.belletec.logutils;

import android.util.Log;

/**
 * Static log front end: each call goes to the Android log when enabled, and to the file logger
 * when one is set.
 */
public final class FLog {

    private static volatile boolean androidLogging = true;
    /**
     * Null means no file output. The Android path never consults this field.
     */
    private static volatile FileLogger fileLogger;

    private FLog() {
    }

    public static void enableAndroidLogging(boolean enable) {
        androidLogging = enable;
    }

    public static void setFileLogger(FileLogger logger) {
        fileLogger = logger;
    }

    private static void toFile(FLogLevel level, String tag, String msg, Throwable tr) {
        // The volatile field is read once, so a concurrent setFileLogger(null) between the null
        // check and the write cannot cause a NullPointerException.
        FileLogger logger = fileLogger;
        if (logger != null) {
            logger.write(level, tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        // The two-argument forms pass a null Throwable, and FileLogger then prints no stack trace.
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        // This switch does not affect the file: with Android logging disabled, the line still
        // reaches the file logger if one is set.
        if (androidLogging) Log.v(tag, msg, tr);
        toFile(FLogLevel.V, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (androidLogging) Log.d(tag, msg, tr);
        toFile(FLogLevel.D, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (androidLogging) Log.i(tag, msg, tr);
        toFile(FLogLevel.I, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (androidLogging) Log.w(tag, msg, tr);
        toFile(FLogLevel.W, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (androidLogging) Log.e(tag, msg, tr);
        toFile(FLogLevel.E, tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        wtf(tag, msg, null);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (androidLogging) Log.wtf(tag, msg, tr);
        toFile(FLogLevel.WTF, tag, msg, tr);
    }
}
