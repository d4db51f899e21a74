package com.valsalor.dvsdk;

/**
 * How much the SDK writes to logcat: DEBUG prints its messages, DEFAULT keeps quiet.
 */
public enum LoggerMode {
    DEFAULT,
    DEBUG
}
