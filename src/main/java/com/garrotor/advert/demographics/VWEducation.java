package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Enumeration representing the various education levels.
 * 
 * {@link VWEducation#UNKNOWN} could also be set as level of education - refer
 * to {@link VWDemographics} for more info.
 */
public enum VWEducation {

    NONE("None"),
	HIGH_SCHOOL("High School"),
	SOME_COLLEGE("Some College"),
	POST_SECONDARY("Post Secondary"),
	ASSOCIATE("Associate"),
	BACHELORS("Bachelors"),
	MASTERS("Masters"),
	DOCTORATE("Doctorate"),
	UNKNOWN("Unknown");

    private final String value;

    VWEducation(final String value) {
        this.value = value;
    }

	/**
	 * Matches the exact display text, e.g. "High School"; null or unmatched text gives UNKNOWN.
	 */
	public static VWEducation getGenderForValue(final @Nullable String value) {

		if (value == null) {
			return UNKNOWN;
		}

		for (final VWEducation type : VWEducation.values()) {
			if (value.equals(type.value)) {
				return type;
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
