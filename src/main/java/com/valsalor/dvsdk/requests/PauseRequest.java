/*
 * Records a pause event for a view as a PauseRequest RequestData marked NotSent. Its fields and
 * preparation mirror MuteRequest and differ only in the request type it reports and writes.
 * Additional parameters and the four orientation accumulations are fixed at construction. Location
 * is looked up when prepareRequestData is called and falls back to 0.0, 0.0 when there is no fix.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class PauseRequest extends BaseRequest {

    private final String additionalParams;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * Only the shared base fields and these five values are set here; the view id must be supplied
     * separately through setViewId before data is prepared.
     */
    public PauseRequest(Context context, Integer id, BootstrapData bootstrapData, Visit currVisit,
                        String additionalParams, long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation,
                        RequestUrlBuilder requestUrlBuilder,
                        LogsDispatcher logsDispatcher) {

        super(context);
        this.bootstrapData = bootstrapData;
        this.visit = currVisit;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = id;
        this.additionalParams = additionalParams;
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();
        addLocationData(data);
        data.setRequestId(requestId);
        data.setViewId(viewId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        // The type written here matches getRequestType; keep both in step if the type changes.
        data.setRequestType(RequestType.PauseRequest);
        data.setAdditionalParams(additionalParams);
        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);
        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.PauseRequest;
    }



}
