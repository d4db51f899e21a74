/*
 * Accumulates per-ad viewing time for video. Each recordBuckets call adds one viewability interval
 * to a bucket chosen by the viewability percentage, to audible time when audible, and to viewable
 * and total time split by screen orientation. sendBuckets reports all of these to the API manager
 * and then zeroes the seven buckets and the audible time. The four orientation totals keep growing
 * for the ad's life and are also read by the flow manager for its measured, mute and pause
 * requests.
 */
package com.valsalor.dvsdk.managers;

import android.app.Activity;
import android.content.res.Configuration;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class VideoBucketsManagerImpl implements BucketsManager {
    /**
     * Seven time buckets in milliseconds, indexed by BucketsSelector.getBucket and cleared after
     * each send.
     */
    private long[] viewabilityBuckets;
    private final WeakReference<Activity> activity;
    private final BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final BucketsSelector bucketsSelector;
    private long audioBucket;
    private final LogsDispatcher logsDispatcher;

    private long viewablePortraitAccumulation;
    private long totalPortraitAccumulation;
    private long viewableLandscapeAccumulation;
    private long totalLandscapeAccumulation;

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

    public VideoBucketsManagerImpl(WeakReference<Activity> activity, BootstrapData bootstrapData,
                                   APIManager apiManager, BucketsSelector bucketsSelector, LogsDispatcher logsDispatcher) {
        this.bootstrapData = bootstrapData;
        this.apiManager = apiManager;
        this.bucketsSelector = bucketsSelector;
        this.logsDispatcher = logsDispatcher;
        this.viewabilityBuckets = new long[7];
        this.activity = activity;

        this.viewablePortraitAccumulation = 0L;
        this.totalPortraitAccumulation = 0L;
        this.viewableLandscapeAccumulation = 0L;
        this.totalLandscapeAccumulation = 0L;
    }

    @Override
    public boolean recordBuckets(float viewability, boolean audible, int adIdHash) {
        int viewabilityBucketIndex = bucketsSelector.getBucket(viewability);
        // The selector's index must lie in 0 to 6, otherwise this throws an
        // ArrayIndexOutOfBoundsException.
        viewabilityBuckets[viewabilityBucketIndex] += bootstrapData.getViewabilityInterval();

        if (viewability == 0)
            viewabilityBucketIndex = 6;

        if (audible)
            audioBucket += bootstrapData.getViewabilityInterval();

        // With a 200 ms interval, a viewability of 75 in portrait adds 200 to both viewable and
        // total portrait time, while 40 adds only to total portrait. activity.get() must still
        // return the activity, or this throws.
        if (viewabilityBucketIndex != 12 && viewability >= 50) {
            if (activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                viewablePortraitAccumulation += bootstrapData.getViewabilityInterval();
            else
                viewableLandscapeAccumulation += bootstrapData.getViewabilityInterval();
        }

        if (activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            totalPortraitAccumulation += bootstrapData.getViewabilityInterval();
        else
            totalLandscapeAccumulation += bootstrapData.getViewabilityInterval();

        logsDispatcher.dispatchBucketsEvent(viewabilityBuckets, adIdHash);

        return viewabilityBucketIndex != 12;
    }

    @Override
    public void sendBuckets(int adIdHash, BucketsType bucketsType, String volume) {

        // The request goes out before the reset, so it sees the full interval values; the
        // orientation totals are sent but never reset.
        apiManager.executeVideoBucketsRequest(adIdHash, viewabilityBuckets, audioBucket, volume, bucketsType,
                viewablePortraitAccumulation, viewableLandscapeAccumulation, totalPortraitAccumulation, totalLandscapeAccumulation);

        for (int i = 0; i < 7; i++) {
            viewabilityBuckets[i] = 0;
        }

        audioBucket = 0;
    }
}
