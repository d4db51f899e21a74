package com.valsalor.dvsdk.utils;

/**
 * Seven video buckets: 0 for fully viewable, 1 from 75 %, 2 from 50 %, 3 from 25 %, 4 from 10 %,
 * 5 above 0 % and 6 for not viewable at all.
 */
public class VideoBucketsSelectorImpl implements BucketsSelector {

    /**
     * Bounds fall in order: 80 % stops at 75 and gives 1, 9 % passes them all and gives 5.
     */
    private static final float[] LOWER_BOUNDS = {100f, 75f, 50f, 25f, 10f};

    @Override
    public int getBucket(float viewablePercentage) {
        for (int i = 0; i < LOWER_BOUNDS.length; i++) {
            if (viewablePercentage >= LOWER_BOUNDS[i]) {
                return i;
            }
        }
        // NaN, zero and negatives all land in 6.
        return viewablePercentage > 0 ? 5 : 6;
    }
}
