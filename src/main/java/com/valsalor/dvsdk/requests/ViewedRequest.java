/*
 * Builds the data for a "viewed" event. The constructor captures the init time, measured time,
 * four orientation accumulations and a native flag. prepareRequestData copies them with location,
 * ids and NotSent status into a new RequestData typed ViewedRequest. Every value is final, so
 * repeated calls yield identical content.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class ViewedRequest extends BaseRequest {

    private final long initTimeMilliseconds;
    private final long measuredMilliseconds;
    private final boolean isNative;

    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * The parameter named measure becomes measuredMilliseconds. The accumulations follow the
     * builder and dispatcher in viewable portrait, viewable landscape, total portrait, total
     * landscape order, and isNative comes last.
     */
    public ViewedRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit,
                  long initTimeMilliseconds, long measure, RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher,
                  long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                  long totalPortraitAccumulation, long totalLandscapeAccumulation, boolean isNative) {
        super(context);

        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;

        this.requestId = requestId;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measure;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.initTimeMilliseconds = initTimeMilliseconds;
        this.isNative = isNative;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();

        addLocationData(requestData);
        // Both timing values are copied unchanged; no duration is computed here.
        requestData.setInitTimeMilliseconds(initTimeMilliseconds);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.ViewedRequest);

        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // Totals go through the portrait/landscape setters, which write RequestData's total
        // fields.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);

        // Only this request sets the native flag; in other requests' data it stays false.
        requestData.setNative(isNative);

        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.ViewedRequest;
    }
}
