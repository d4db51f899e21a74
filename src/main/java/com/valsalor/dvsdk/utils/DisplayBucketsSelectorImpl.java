package com.valsalor.dvsdk.utils;

/**
 * Thirteen display buckets: 0 for fully viewable, then 1 to 9 for each ten percent below it,
 * 10 from 5 %, 11 above 0 % and 12 for not viewable at all.
 */
public class DisplayBucketsSelectorImpl implements BucketsSelector {

    /**
     * Bounds fall in order, so the first one reached wins: 95 % gives bucket 1, 7 % gives 10.
     */
    private static final float[] LOWER_BOUNDS = {100f, 90f, 80f, 70f, 60f, 50f, 40f, 30f, 20f, 10f, 5f};

    @Override
    public int getBucket(float viewablePercentage) {
        for (int i = 0; i < LOWER_BOUNDS.length; i++) {
            if (viewablePercentage >= LOWER_BOUNDS[i]) {
                return i;
            }
        }
        // NaN fails every comparison and lands in 12, as do zero and negatives.
        return viewablePercentage > 0 ? 11 : 12;
    }
}
