package com.bridatra.socialapi;

/**
 * Tells whether the position of a touit can be restored from what is currently shown.
 */
public interface RestorableChecker<N> {
	/**
	 * @return false if the touit with that id is hidden or replaced in the shown list
	 */
	boolean isTouitPositionRestorable(TouitId<N> touitId);
}
