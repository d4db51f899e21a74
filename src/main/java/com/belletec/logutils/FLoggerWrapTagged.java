/*
 * Binds a tag once, so callers pass only the message. Each method forwards to the FLogger method
 * of the same name with the stored tag and passes its int result back as is.
 */
package com.belletec.logutils;

/**
 * Logs every message through the given {@link FLogger} under a fixed tag.
 */
public class FLoggerWrapTagged {

    private final FLogger logger;
    /**
     * Fixed at construction, so every message from this instance carries it.
     */
    private final String tag;

    public FLoggerWrapTagged(FLogger logger, String tag) {
        this.logger = logger;
        this.tag = tag;
    }

    public int v(String msg) {
        // This class adds nothing to the returned value; it is whatever the wrapped logger
        // returns.
        return logger.v(tag, msg);
    }

    public int v(String msg, Throwable tr) {
        return logger.v(tag, msg, tr);
    }

    public int d(String msg) {
        return logger.d(tag, msg);
    }

    public int d(String msg, Throwable tr) {
        return logger.d(tag, msg, tr);
    }

    public int i(String msg) {
        return logger.i(tag, msg);
    }

    public int i(String msg, Throwable tr) {
        return logger.i(tag, msg, tr);
    }

    public int w(String msg) {
        return logger.w(tag, msg);
    }

    public int w(String msg, Throwable tr) {
        return logger.w(tag, msg, tr);
    }

    public int e(String msg) {
        return logger.e(tag, msg);
    }

    public int e(String msg, Throwable tr) {
        return logger.e(tag, msg, tr);
    }

    public int wtf(String msg) {
        return logger.wtf(tag, msg);
    }

    public int wtf(String msg, Throwable tr) {
        return logger.wtf(tag, msg, tr);
    }
}
