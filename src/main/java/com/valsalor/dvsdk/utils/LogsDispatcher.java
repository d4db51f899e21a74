package com.valsalor.dvsdk.utils;

import com.valsalor.dvsdk.entities.LogLevel;

/**
 * Sends the SDK's messages and measurement events to logcat and to the app.
 */
public interface LogsDispatcher {
    void dispatchViewabilityChangedNotification(float pct, int adId);

    void dispatchViewabilityStateChangedNotification(long milliseconds, int adId);

    void dispatchBucketsEvent(long[] buckets, int adId);

    void dispatchMessage(String message, LogLevel logLevel);
}
