/*
 * Declares the request queue. setBootstrapReceived marks bootstrap data as present, addRequest
 * returns a boolean result, and DVCallbacks are registered per ad id.
 */
package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;

/**
 * Queues the SDK's requests and sends them once bootstrap data exists.
 */
public interface RequestManager {
    void setBootstrapReceived();

    void setVisitRequestCallback(VisitRequestCallback visitRequestCallback);

    void setDVCallback(String adId, DVCallback dvCallback);

    void setVisit(Integer count, String impressionId);

    boolean addRequest(BaseRequest request);

    void sendBootstrapRequest(BootstrapRequest request);
}
