/*
 * Snapshots one video bucket report at construction: measured time, the bucket array, the audio
 * bucket, four orientation accumulations and which quartile was reached. prepareRequestData copies
 * these into a new RequestData typed BucketsVideoRequest. It also turns the bucket type into a
 * quarter number through RequestData.setQuarterNumber. All values are final, so every call
 * produces the same content.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

public class VideoBucketsRequest extends BaseRequest {

    private final long measuredMilliseconds;
    /**
     * Holds the caller's array itself; the same reference goes into the prepared data, so later
     * writes to that array show up there.
     */
    private final long[] videoBuckets;
    private final long audioBucket;

    private final String additionalParams;

    private final long viewablePortraitAccumulation;
    private final long viewableLandscapeAccumulation;
    private final long totalPortraitAccumulation;
    private final long totalLandscapeAccumulation;

    /**
     * Must be non-null: prepareRequestData passes it to setQuarterNumber, whose switch throws
     * NullPointerException on null.
     */
    private final BucketsManager.BucketsType bucketsType;

    /**
     * Many adjacent long parameters: the viewable portrait, viewable landscape, total portrait and
     * total landscape values must be passed in exactly that order, as nothing can tell them apart.
     */
    public VideoBucketsRequest(Context context, Integer requestId, BootstrapData bootstrapData, Visit visit,
                        long measuredMilliseconds, long[] buckets, long audioBucket,
                        String additionalParams, BucketsManager.BucketsType bucketsType,
                        long viewablePortraitAccumulation, long viewableLandscapeAccumulation,
                        long totalPortraitAccumulation, long totalLandscapeAccumulation,
                        RequestUrlBuilder requestUrlBuilder, LogsDispatcher logsDispatcher) {
        super(context);
        this.bucketsType = bucketsType;
        this.bootstrapData = bootstrapData;
        this.visit = visit;
        this.measuredMilliseconds = measuredMilliseconds;
        videoBuckets = buckets;
        this.audioBucket = audioBucket;
        this.logsDispatcher = logsDispatcher;
        this.requestUrlBuilder = requestUrlBuilder;
        this.requestId = requestId;
        this.additionalParams = additionalParams;

        this.viewablePortraitAccumulation = viewablePortraitAccumulation;
        this.viewableLandscapeAccumulation = viewableLandscapeAccumulation;
        this.totalPortraitAccumulation = totalPortraitAccumulation;
        this.totalLandscapeAccumulation = totalLandscapeAccumulation;
    }

    @Override
    public RequestData prepareRequestData() {

        RequestData requestData = new RequestData();

        addLocationData(requestData);
        requestData.setMeasuredMilliseconds(measuredMilliseconds);
        requestData.setBuckets(videoBuckets);
        requestData.setAudioBucket(audioBucket);
        requestData.setViewId(viewId);
        requestData.setRequestId(requestId);
        requestData.setRequestStatus(RequestData.RequestStatus.NotSent);
        requestData.setRequestType(RequestType.BucketsVideoRequest);
        // Derives 1 to 4 from the bucket type, for example ThirdQuartileVideoBuckets becomes 3;
        // unlisted types become 1.
        requestData.setQuarterNumber(bucketsType);
        requestData.setAdditionalParams(additionalParams);

        requestData.setViewablePortraitAccumulation(viewablePortraitAccumulation);
        requestData.setViewableLandscapeAccumulation(viewableLandscapeAccumulation);
        // The total accumulations go through setPortraitAccumulation/setLandscapeAccumulation,
        // which write the total fields of RequestData.
        requestData.setPortraitAccumulation(totalPortraitAccumulation);
        requestData.setLandscapeAccumulation(totalLandscapeAccumulation);

        return requestData;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BucketsVideoRequest;
    }
}
