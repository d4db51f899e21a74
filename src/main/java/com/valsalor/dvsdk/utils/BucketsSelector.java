package com.valsalor.dvsdk.utils;

/**
 * Picks the buckets array index that a viewable percentage is counted in.
 */
public interface BucketsSelector {
    /**
     * The result is used as an index, so it must fit the caller's buckets array.
     */
    int getBucket(float viewablePercentage);
}
