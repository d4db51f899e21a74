/*
 * Builds the data for a video request. The constructor stores the context, ids, bootstrap data,
 * visit and collaborators in BaseRequest fields. prepareRequestData fills location, view id,
 * request id and NotSent status.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.util.Dictionary;

public class VideoRequest extends BaseRequest {

    private final Dictionary dictionaryData;

    /**
     * The dictionary is kept in a final field as given; the other arguments go to inherited
     * fields.
     */
    public VideoRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit,
                 final Dictionary dictionaryData,
                 RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.dictionaryData = dictionaryData;
        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }

    @Override
    public RequestData prepareRequestData() {
        final RequestData requestData = new RequestData();

        addLocationData(requestData);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        // The type written into the data is MeasureRequest, while getRequestType returns
        // VideoRequest, so code reading one or the other sees different kinds for this class.
        requestData.setRequestType(RequestType.MeasureRequest);

        if (dictionaryData != null) {

        }

        return requestData;
    }

    /**
     * Reports VideoRequest regardless of the type stored in the prepared data.
     */
    @Override
    public RequestType getRequestType() {
        return RequestType.VideoRequest;
    }


}
