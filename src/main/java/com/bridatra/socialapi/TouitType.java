package com.bridatra.socialapi;

/**
 * The kinds of received touits the app counts and notifies, by the type value of the touits and
 * updates (1 timeline, 2 mentions, 3 direct messages). Stored by ordinal: keep the order.
 */
public enum TouitType {
	TOUIT_NORMAL(1),
	TOUIT_MENTION(2),
	TOUIT_DIRECT(3);

	public final int value;

	TouitType(int value) {
		this.value = value;
	}

	/**
	 * @param value the type of a touit ({@link TimeStampedTouit#getType()})
	 * @return its kind; any other type (Facebook posts...) counts as a normal touit
	 */
	public static TouitType fromValue(int value) {
		for (TouitType type : values()) {
			if (type.value == value)
				return type;
		}
		return TOUIT_NORMAL;
	}
}
