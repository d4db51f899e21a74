/*
 * Wraps the static FLog calls in instance methods, one pair per level (v, d, i, w, e, wtf), with
 * and without a Throwable. Each method passes its level to assertLogger, then forwards tag,
 * message and any Throwable to the FLog method of the same name. Each returns 0.
 */
package com.belletec.logutils;

public class FLogger {

    /**
     * The 0 is a constant, so it never reflects whether FLog wrote anything.
     */
    public int v(String tag, String msg) {
        // The check runs before forwarding, so an overriding assertLogger that throws keeps the
        // message from reaching FLog.
        assertLogger(FLogLevel.V);
        FLog.v(tag, msg);
        return 0;
    }

    public int v(String tag, String msg, Throwable tr) {
        assertLogger(FLogLevel.V);
        FLog.v(tag, msg, tr);
        return 0;
    }

    public int d(String tag, String msg) {
        assertLogger(FLogLevel.D);
        FLog.d(tag, msg);
        return 0;
    }

    public int d(String tag, String msg, Throwable tr) {
        assertLogger(FLogLevel.D);
        FLog.d(tag, msg, tr);
        return 0;
    }

    public int i(String tag, String msg) {
        assertLogger(FLogLevel.I);
        FLog.i(tag, msg);
        return 0;
    }

    public int i(String tag, String msg, Throwable tr) {
        assertLogger(FLogLevel.I);
        FLog.i(tag, msg, tr);
        return 0;
    }

    public int w(String tag, String msg) {
        assertLogger(FLogLevel.W);
        FLog.w(tag, msg);
        return 0;
    }

    public int w(String tag, String msg, Throwable tr) {
        assertLogger(FLogLevel.W);
        FLog.w(tag, msg, tr);
        return 0;
    }

    public int e(String tag, String msg) {
        assertLogger(FLogLevel.E);
        FLog.e(tag, msg);
        return 0;
    }

    public int e(String tag, String msg, Throwable tr) {
        assertLogger(FLogLevel.E);
        FLog.e(tag, msg, tr);
        return 0;
    }

    public int wtf(String tag, String msg) {
        assertLogger(FLogLevel.WTF);
        FLog.wtf(tag, msg);
        return 0;
    }

    public int wtf(String tag, String msg, Throwable tr) {
        assertLogger(FLogLevel.WTF);
        FLog.wtf(tag, msg, tr);
        return 0;
    }

    /**
     * Static, so it needs no FLogger instance and hands the flag unchanged to FLog.
     */
    public static void enableAndroidLogging(boolean enable) {
        FLog.enableAndroidLogging(enable);
    }

    /**
     * The body is empty, so every level passes. The method is public and non-final, so a subclass
     * can override it.
     */
    public void assertLogger(FLogLevel level) {

    }
}
