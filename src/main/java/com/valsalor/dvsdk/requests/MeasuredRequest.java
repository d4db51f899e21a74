/*
 * Holds a snapshot of a completed measurement for one view: the measured time, the ad width and
 * height, free-form additional parameters, and the viewable and total accumulations for each
 * orientation. All values are fixed at construction and copied into a MeasureRequest RequestData,
 * marked NotSent, when prepareRequestData runs. Location is read at that moment.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class MeasuredRequest extends BaseRequest {
    private final long measuredMilliseconds;
    /**
     * Ad size is kept as a float, exactly as passed in; no unit conversion happens here.
     */
    private final float adWidth;
    private final float adHeight;
    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * The parameter order differs from the sibling request classes: the four accumulations come
     * last, after the URL builder and log dispatcher, so callers must match this signature rather
     * than the others.
     */
    public MeasuredRequest(Context context, Integer id, BootstrapData bootstrapData, Visit visit, long measuredMilliseconds, float adWidth, float adHeight, String additionalParams,
                           RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation) {
        super(context);
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.requestId = id;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.bootstrapData = bootstrapData;
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
    }


    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();
        addLocationData(data);
        data.setAdWidth(adWidth);
        data.setAdHeight(adHeight);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        // viewId is taken from the base field set through setViewId, so call that first; otherwise
        // null is passed as the view id.
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.MeasureRequest);

        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);
        // additionalParams is passed through unchanged, including when it is null.
        data.setAdditionalParams(additionalParams);
        return data;


    }


    @Override
    public RequestType getRequestType() {
        return RequestType.MeasureRequest;
    }
}
