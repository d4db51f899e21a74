package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Enumeration representing various income ranges.
 * 
 * {@link VWIncomeRange#UNKNOWN} could also be set as an income range - refer to
 * {@link VWDemographics} for more info.
 */
public enum VWIncomeRange {

    /** 0 - 24,999 */
    LESS_THAN_25K(0, 25000, "Less than 25K"),
    /** 25,000 - 49,999 */
    FROM_25K_TO_50K(25000, 50000, "25 to 50K"),
    /** 50,000 - 74,999 */
    FROM_50K_TO_75K(50000, 75000, "50 to 75K"),
    /** 75,000 - 99,999 */
    FROM_75K_TO_100K(75000, 100000, "75 to 100K"),
    /** 100,000 - 149,999 */
    FROM_100K_TO_150K(100000, 150000, "100 to 150K"),
    /** 150,000 - 199,999 */
    FROM_150K_TO_200K(150000, 200000, "150 to 200K"),
    /** 200,000 and over */
    OVER_200K(200000, Integer.MAX_VALUE, "Over 200K"),
    /** Unknown. */
    UNKNOWN(-1, -1, "Unknown");

    private final int from, to;

    private final String value;

    VWIncomeRange(final int from, final int to, final String value) {

        this.from = from;
        this.to = to;
        this.value = value;
    }

    /**
     * Bounds are lower-inclusive and upper-exclusive, so 25000 gives FROM_25K_TO_50K and 24999
     * gives LESS_THAN_25K. Negative incomes give UNKNOWN, because UNKNOWN's range -1..-1 is empty
     * under <.
     */
    static VWIncomeRange getRangeForIncome(final int income) {

		for (final VWIncomeRange range : VWIncomeRange.values()) {
            // A shared boundary belongs to the higher range only, so each income matches exactly
            // one range.
            if (income >= range.from && income < range.to) {
                return range;
            }
        }
		return UNKNOWN;
    }

	/**
	 * Retrieves an income range represented by string value. If the value does
	 * not represent any of the valid values, {@code UNKNOWN} is returned.
	 * 
	 * @param value
	 *            Income range description.
	 * @return Income range value.
	 */
	public static VWIncomeRange getIncomeRangeForValue(final @Nullable String value) {

		if (value == null) {
			return UNKNOWN;
		}

		// Matches the exact display text, e.g. "25 to 50K".
		for (final VWIncomeRange range : VWIncomeRange.values()) {
            if (value.equals(range.value)) {
                return range;
            }
        }
		return UNKNOWN;
    }

    /**
     * Retrieves the string value of this object. Normally in a decent format.
     * 
     * @return object's string value
     */
    @Override
	public final String toString() {

        return this.value;
    }
}
