/*
 * Accumulates display-ad viewability time per sampling tick and hands the totals to the API
 * manager. Each recordBuckets call adds one bootstrap viewability interval to a bucket picked by
 * the buckets selector and to the total time for the current screen orientation. It also adds the
 * interval to the viewable time when the sample is at least 50% visible. sendBuckets submits the
 * running values, and nothing here resets them, so each send carries the totals since
 * construction.
 */
package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * DisplayBucketsManager implementer; provides an interface for managing bucket events.
 */
class DisplayBucketsManagerImpl implements BucketsManager {

    private final Context appContext;
    /**
     * Holds thirteen slots, indexes 0 to 12, and recordBuckets treats index 12 as the empty
     * bucket.
     */
    private long[] viewabilityBuckets;
    private long viewablePortraitAccumulation;
    private long totalPortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalLandscapeAccumulation;
    private final BootstrapData bootstrapData;

    private final BucketsSelector bucketsSelector;
    private final APIManager apiManager;
    private final LogsDispatcher logsDispatcher;

    @Override
    public long getViewablePortraitAccumulation() {
        return viewablePortraitAccumulation;
    }

    @Override
    public long getTotalPortraitAccumulation() {
        return totalPortraitAccumulation;
    }

    @Override
    public long getViewableLandscapeAccumulation() {
        return viewableLandscapeAccumulation;
    }

    @Override
    public long getTotalLandscapeAccumulation() {
        return totalLandscapeAccumulation;
    }

    DisplayBucketsManagerImpl(Context appContext, BootstrapData bootstrapData, APIManager apiManager, BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        this.bootstrapData = bootstrapData;
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logsDispatcher = logsDispatcher;
        this.appContext = appContext;

        viewabilityBuckets = new long[13];
        viewablePortraitAccumulation = 0;
        totalPortraitAccumulation = 0;
        viewableLandscapeAccumulation = 0;
        totalLandscapeAccumulation = 0;
    }

    @Override
    public boolean recordBuckets(float viewablePercentage, boolean adVisualContentShownExternally, int videoProgressInSeconds) {
        boolean isEmptyBucket = false;
        // Place viewable percentage in the right bucket
        int bucketIndex = bucketsSelector.getBucket(viewablePercentage);

        // The interval is added at the selector's index before the zero check below, so a 0%
        // sample is counted wherever the selector places it.
        viewabilityBuckets[bucketIndex] += bootstrapData.getViewabilityInterval();

        // Forcing index 12 for a 0% sample marks it empty, so it adds no viewable time and the
        // method returns false.
        if (0 == viewablePercentage)
            bucketIndex = 12;

        // Example: with a 200 ms interval, a 60% sample in portrait adds 200 to its bucket, to the
        // viewable portrait time and to the total portrait time. The method then returns true if
        // the selector's index was not 12.
        isEmptyBucket = (12 == bucketIndex);

        // Increase viewable portrait, or landscape accumulation if viewable percentage is higher than IAB_MINIMUM_VIEWABILITY_PERCENTAGE
        if (12 != bucketIndex && viewablePercentage >= IAB_MINIMUM_VIEWABILITY_PERCENTAGE) {
            // The orientation is read on each call. Any value other than portrait counts as
            // landscape.
            if (this.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
            else
                viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();
        }

        // Increase portrait, or landscape accumulation
        if (this.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            totalPortraitAccumulation += bootstrapData.getViewabilityInterval();
        else
            totalLandscapeAccumulation += bootstrapData.getViewabilityInterval();

        // Dispatch viewability event
        logsDispatcher.dispatchBucketsEvent(viewabilityBuckets, videoProgressInSeconds);

        // Returns true unless the sample ended in the empty bucket.
        return !isEmptyBucket;
    }

    @Override
    public void sendBuckets(int adIdHashCode, BucketsType type, String fullImpressionId) {
        // The int argument is forwarded as the ad identifier, and a display buckets request is
        // sent whatever type is passed.
        apiManager.executeDisplayBucketsRequest(adIdHashCode, viewabilityBuckets, viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);
    }
}
