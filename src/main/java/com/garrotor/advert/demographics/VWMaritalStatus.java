package com.garrotor.advert.demographics;

import androidx.annotation.Nullable;

/**
 * Enumeration representing the various marital statuses.
 * 
 * {@link VWMaritalStatus#UNKNOWN} could also be set as marital status - refer
 * to {@link VWDemographics} for more info.
 */
public enum VWMaritalStatus {

    DIVORCED("Divorced"),
	MARRIED("Married"),
	NEVER_MARRIED("Never Married"),
	SEPARATED("Separated"),
	WIDOWED("Widowed"),
	UNKNOWN("Unknown");

	private final String value;

	VWMaritalStatus(final String value) {
		this.value = value;
	}

	/**
	 * Matches the exact display text, e.g. "Never Married"; null or unmatched text gives UNKNOWN.
	 */
	public static VWMaritalStatus getMaritalStatusForValue(final @Nullable String value) {

		if (value == null) {
			return UNKNOWN;
		}

		for (final VWMaritalStatus maritalStatus : VWMaritalStatus.values()) {
			if (value.equals(maritalStatus.value)) {
				return maritalStatus;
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
