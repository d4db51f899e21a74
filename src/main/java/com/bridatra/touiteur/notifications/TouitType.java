/*
 * Touit types whose ordinals equal their values, which lets fromValue index values() directly.
 */
package com.bridatra.touiteur.notifications;

public enum TouitType {
    UNUSED_VALUE(0),
    TOUIT_NORMAL(1),
    TOUIT_MENTION(2),
    TOUIT_DIRECT(3);

	public static TouitType fromValue(int value) {
		// Any value outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return TouitType.values()[value];
	}

	private final int value;

	TouitType(int value) {
		this.value = value;
	}
}
