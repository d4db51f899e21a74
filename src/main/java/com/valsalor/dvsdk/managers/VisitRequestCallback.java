package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.Visit;

/**
 * Told how a visit request ended.
 */
public interface VisitRequestCallback {
    void visitRequestFinished(Visit visit);

    void visitRequestFailed(String message);
}
