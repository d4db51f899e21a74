/*
 * Carries an error message and the measured time for a view and turns them into an ErrorRequest
 * RequestData marked NotSent. Unlike the other measurement requests, it sends no orientation
 * accumulations or additional parameters.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ErrorRequest extends BaseRequest {
    private final long measuredMilliseconds;
    private final String message;

    public ErrorRequest(Context context, Integer id, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, String message, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.requestId = id;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.message = message;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();
        addLocationData(data);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        // The message is copied as given, so a null message is passed straight to setErrorMessage.
        data.setErrorMessage(message);
        // viewId comes from setViewId rather than the constructor, so it is null unless it was set
        // before this call.
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.ErrorRequest);

        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ErrorRequest;
    }


}
