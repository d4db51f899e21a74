package com.bridatra.socialapi;

/**
 * The read side of {@link LoadedTouits}: which of its touits can have their position restored.
 */
public interface LoadedTouitsReadable<N> extends RestorableChecker<N> {

	/**
	 * @return true if this list can answer {@link #isTouitPositionRestorable(TouitId)}, false while
	 * it is still being built
	 */
	boolean isValidRestorableChecker();
}
