package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Enumeration representing the gender.
 * 
 * {@link VWGender#UNKNOWN} could also be set as a gender - refer to
 * {@link VWDemographics} for more info.
 */
public enum VWGender {

    /** Female. */
    FEMALE("Female"),
    /** Male. */
    MALE("Male"),
    /** Other. */
    OTHER("Other"),
    /** Unknown. */
    UNKNOWN("Unknown");

    /**
     * Key name under which the gender is passed as a custom keyword.
     */
    public static final String AD_CELL_KEY = "gender";

    private final String value;

    VWGender(final String value) {
        this.value = value;
    }

    /**
     * Retrieves the gender for a given value.
     * 
     * @param value
     *            A value representing a gender.
     * @return A {@link VWGender}. {@code UNKNOWN} if not found.
     */
    public static VWGender getGenderForValue(final @Nullable String value) {

		// Null maps to UNKNOWN instead of throwing in equals.
		if (value == null) {
			return UNKNOWN;
		}

        for (final VWGender gender : VWGender.values()) {
            if (value.equals(gender.value)) {
                return gender;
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
