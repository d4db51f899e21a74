/*
 * Adapts the shared LogManager.logger to LoggerTagged by fixing one tag per instance. Each level
 * method passes the tag and its arguments straight through and returns the logger's result, so
 * output depends on whatever that shared logger is when called.
 */
package com.bridatra.socialapi;

import co.tophe.log.LoggerTagged;

public class BasicLoggerTagged implements LoggerTagged {

    /**
     * Set once at construction and given with every message, so each tag needs its own instance.
     */
    private final String tag;

    public BasicLoggerTagged(String tag) {
        this.tag = tag;
    }

    @Override
    public int v(String msg) {
        return LogManager.logger.v(tag, msg);
    }

    @Override
    public int v(String msg, Throwable tr) {
        return LogManager.logger.v(tag, msg, tr);
    }

    @Override
    public int d(String msg) {
        return LogManager.logger.d(tag, msg);
    }

    @Override
    public int d(String msg, Throwable tr) {
        return LogManager.logger.d(tag, msg, tr);
    }

    @Override
    public int i(String msg) {
        return LogManager.logger.i(tag, msg);
    }

    @Override
    public int i(String msg, Throwable tr) {
        return LogManager.logger.i(tag, msg, tr);
    }

    @Override
    public int w(String msg) {
        return LogManager.logger.w(tag, msg);
    }

    @Override
    public int w(String msg, Throwable tr) {
        return LogManager.logger.w(tag, msg);
    }

    @Override
    public int e(String msg) {
        return LogManager.logger.e(tag, msg);
    }

    @Override
    public int e(String msg, Throwable tr) {
        return LogManager.logger.e(tag, msg, tr);
    }

    @Override
    public int wtf(String msg) {
        return LogManager.logger.wtf(tag, msg);
    }

    @Override
    public int wtf(String msg, Throwable tr) {
        return LogManager.logger.wtf(tag, msg, tr);
    }

}
