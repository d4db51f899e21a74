package com.valsalor.dvsdk.entities;

import java.io.Serializable;

/**
 * One SDK message as broadcast to the app: its text, level and time stamp.
 */
public class Log implements Serializable {
    /**
     * This is Serializable for the broadcast, so every field must stay serializable; String and
     * enum both are.
     */
    private final String message;
    private final LogLevel logLevel;
    /**
     * The time is kept as an already formatted String.
     */
    private final String time;

    public Log(String message, LogLevel logLevel, String time) {
        this.message = message;
        this.logLevel = logLevel;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public String getTime() {
        return time;
    }
}
