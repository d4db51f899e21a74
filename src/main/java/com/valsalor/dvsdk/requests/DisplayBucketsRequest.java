/*
 * Holds a snapshot of a view's bucketed display measurements, captured at construction and turned
 * into a BucketsRequest RequestData when prepareRequestData is called. The constructor stores the
 * measured time, the bucket array and four orientation accumulations (viewable and total, portrait
 * and landscape), along with the shared base fields. Nothing here sends the data; it is only
 * marked NotSent for later handling.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class DisplayBucketsRequest extends BaseRequest {
    private final long measuredMilliseconds;
    /**
     * Holds the caller's array reference as is, so later writes to that array show up in the
     * prepared data.
     */
    private final long[] buckets;
    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    public DisplayBucketsRequest(Context context, Integer id,
                                 BootstrapData bootstrapData, Visit currVisit,
                                 long measuredMilliseconds, long[] buckets,
                                 long viewablePortraitAccumulation, long viewableLandscapeAccumulation, long totalPortraitAccumulation, long totalLandscapeAccumulation,
                                 RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
        this.bootstrapData = bootstrapData;
        this.visit = currVisit;
        this.measuredMilliseconds = measuredMilliseconds;
        this.buckets = buckets;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = id;
    }

    @Override
    public RequestData prepareRequestData() {
        RequestData data = new RequestData();
        // Location is read at preparation time rather than at construction, so it reflects the fix
        // that is current when the data is built.
        addLocationData(data);
        data.setMeasuredMilliseconds(measuredMilliseconds);
        data.setBuckets(buckets);
        data.setViewId(viewId);
        data.setRequestId(requestId);
        data.setRequestStatus(RequestData.RequestStatus.NotSent);
        data.setRequestType(RequestType.BucketsRequest);


        data.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        data.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go into the setters without the total prefix, while the viewable
        // ones keep their own names.
        data.setPortraitAccumulation(totalPortraitAccumulation);
        data.setLandscapeAccumulation(totalLandscapeAccumulation);
        return data;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsRequest;
    }

}
