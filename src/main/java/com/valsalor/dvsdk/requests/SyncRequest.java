/*
 * Builds the data for a sync operation. The constructor stores its collaborators in fields
 * inherited from BaseRequest. prepareRequestData then fills a new RequestData with location, the
 * JavaScript impression id, view id, request id, NotSent status and the SyncOperation type.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.RequestManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class SyncRequest extends BaseRequest {

    /**
     * The one value this request adds over the base fields; it is copied into the data as
     * jsImpressionId.
     */
    private final String jsImpressionId;

    public SyncRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit,
                String jsImpressionId, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, RequestManager requestManager) {
        super(context);
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.jsImpressionId = jsImpressionId;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestData prepareRequestData() {
        // A fresh record on every call, so repeated calls never share state; no timing or bucket
        // fields are set.
        RequestData requestData = new RequestData();

        addLocationData(requestData);

        requestData.setJsImpressionId(jsImpressionId);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        // Matches getRequestType below, so the data and the request report the same kind.
        requestData.setRequestType(RequestType.SyncOperation);

        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.SyncOperation;
    }
}
