package com.valsalor.dvsdk.managers;

/**
 * BucketsManager interface.
 */
public interface BucketsManager {

    /**
     * Gets viewable portrait accumulation.
     *
     * @return Portrait viewable accumulation.
     */
    long getViewablePortraitAccumulation();

    /**
     * Gets total portrait accumulation.
     *
     * @return Portrait total viewable accumulation.
     */
    long getTotalPortraitAccumulation();

    /**
     * Gets the viewable landscape accumulation.
     *
     * @return Landscape viewable accumulation.
     */
    long getViewableLandscapeAccumulation();

    /**
     * Gets the total landscape accumulation.
     *
     * @return Landscape total viewable accumulation.
     */
    long getTotalLandscapeAccumulation();

    /**
     * Minimum Viewability Recorded Percentage.
     */
    public static final float IAB_MINIMUM_VIEWABILITY_PERCENTAGE = 50;

    /**
     * Records viewability time in the corresponding buckets.
     *
     * @param viewable      Viewable percent value at the current iteration.
     * @param monitored     Monitored boolean variable.
     * @param videoProgress Video progress duration (in case of video ad).
     * @return Current iteration have been recorded or not.
     */
    boolean recordBuckets(float viewable, boolean monitored, int videoProgress);

    /**
     * Sends the corresponding buckets request.
     *
     * @param lastPlayProgress Last play progress (in case of video ad).
     * @param type         Type of buckets to be sent.
     * @param fullImpId     VS detected or OM passed parameters.
     */
    void sendBuckets(int lastPlayProgress, BucketsType type, String fullImpId);

    /**
     * Buckets type.
     */
    enum BucketsType {
        /**
         * Basic display buckets.
         */
        DisplayBuckets,
        /**
         * First quartile video buckets.
         */
        FirstQuartileVideoBuckets,
        /**
         * Midpoint video buckets.
         */
        MidQuartileVideoBuckets,
        /**
         * Third quartile video buckets.
         */
        ThirdQuartileVideoBuckets,
        /**
         * Complete video buckets.
         */
        CompleteVideoBuckets,
        /**
         * User volume-changed buckets.
         */
        VolumeChangedBuckets,
        /**
         * User duration change buckets.
         */
        DurationChangedBuckets;

        /**
         * Gets type from int value.
         *
         * @param value Integer value associated with this type.
         * @return Buckets type.
         */
        public static BucketsType fromInteger(int value) {
            // Maps the ordinal codes 0 to 6 to the types in declaration order.
            switch (value) {
                case 0:
                    return DisplayBuckets;
                case 1:
                    return FirstQuartileVideoBuckets;
                case 2:
                    return MidQuartileVideoBuckets;
                case 3:
                    return ThirdQuartileVideoBuckets;
                case 4:
                    return CompleteVideoBuckets;
                case 5:
                    return VolumeChangedBuckets;
                case 6:
                    return DurationChangedBuckets;
            }
            // Any value outside 0 to 6 falls back to DisplayBuckets instead of failing, so a bad
            // code is sent as a display buckets request.
            return DisplayBuckets;
        }
    }

}
