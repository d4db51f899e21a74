package com.valsalor.dvsdk.managers;

/**
 * Takes the exceptions caught by the SDK's threads.
 */
public interface ErrorManager {
    void handleError(Exception exception);
}
