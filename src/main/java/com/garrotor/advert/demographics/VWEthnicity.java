package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Enumeration representing various ethnicities.
 * 
 * {@link VWEthnicity#UNKNOWN} could also be set as an ethnicity - refer to
 * {@link VWDemographics} for more info.
 */
public enum VWEthnicity {

    AFRICAN("African"),
	ASIAN("Asian"),
	EUROPEAN("European"),
	HISPANIC("Hispanic"),
	UNKNOWN("Unknown");

    private final String value;

    VWEthnicity(final String value) {
        this.value = value;
    }

	/**
	 * Matches the exact, case-sensitive display text; null or unmatched text gives UNKNOWN.
	 */
	public static VWEthnicity getEthnicityForValue(final @Nullable String value) {

		if (value == null) {
			return UNKNOWN;
		}

		for (final VWEthnicity ethnicity : VWEthnicity.values()) {
			if (value.equals(ethnicity.value)) {
				return ethnicity;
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
