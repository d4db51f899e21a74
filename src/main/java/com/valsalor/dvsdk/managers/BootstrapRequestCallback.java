package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.BootstrapData;

/**
 * Told how the bootstrap request ended.
 */
public interface BootstrapRequestCallback {
    void bootstrapRequestFinished(BootstrapData bootstrapData);

    /**
     * Failure carries only a message, and no BootstrapData is given with it.
     */
    void bootstrapRequestFailed(String errorMessage);
}
