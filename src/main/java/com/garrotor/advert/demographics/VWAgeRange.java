package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Enumeration representing various age ranges.
 * 
 * {@link VWAgeRange#UNKNOWN} could also be set as demographic - refer to
 * {@link VWDemographics} for more info.
 */
public enum VWAgeRange {

    /** 0 - 12 */
    UNDER_13(0, 12, "Under 13"),
    /** 13 - 17 */
    FROM_13_TO_17(13, 17, "13 to 17"),
    /** 18 - 24 */
    FROM_18_TO_24(18, 24, "18 to 24"),
    /** 25 - 34 */
    FROM_25_TO_34(25, 34, "25 to 34"),
    /** 35 - 44 */
    FROM_35_TO_44(35, 44, "35 to 44"),
    /** 45 - 54 */
    FROM_45_TO_54(45, 54, "45 to 54"),
    /** 55 - 64 */
    FROM_55_TO_64(55, 64, "55 to 64"),
    /** 65 - MAX */
    FROM_65_AND_OVER(65, Integer.MAX_VALUE, "65 and Over"),
    /** Unknown */
    UNKNOWN(-1, -1, "Unknown");

    private final int from, to;

    private final String value;

    VWAgeRange(final int from, final int to, final String value) {

        this.from = from;
        this.to = to;
        this.value = value;
    }

    /**
     * Returns the first constant whose inclusive from..to range holds age, e.g. 24 gives
     * FROM_18_TO_24 and 25 gives FROM_25_TO_34. Negative ages match nothing and give UNKNOWN;
     * UNKNOWN itself only matches -1, which is below every real range.
     */
    static VWAgeRange getRangeForAge(final int age) {

        for (final VWAgeRange range : VWAgeRange.values()) {
            if (age >= range.from && age <= range.to) {
                return range;
            }
        }
        return UNKNOWN;
    }

    /**
     * Matches the exact, case-sensitive display text, e.g. "18 to 24"; null or any other text
     * gives UNKNOWN.
     */
    public static VWAgeRange getAgeRangeForValue(final @Nullable String value) {

        if (value == null) {
            return UNKNOWN;
        }

        for (final VWAgeRange range : VWAgeRange.values()) {
            if (value.equals(range.value)) {
                return range;
            }
        }
        return UNKNOWN;
    }

    /**
     * Retrieves the string value of this object. Normally in a nicer format.
     * 
     * @return object's string value
     */
    @Override
	public final String toString() {

        return this.value;
    }
}
