package com.valsalor.dvsdk.entities;

/**
 * Message levels, most severe first: levels before DEBUG are also broadcast to the app.
 */
public enum LogLevel {
    ERROR,
    WARNING,
    INFO,
    /**
     * Reordering changes which levels reach the app, so keep the most severe first.
     */
    DEBUG,
    VERBOSE
}
