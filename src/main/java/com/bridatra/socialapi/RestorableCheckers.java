package com.bridatra.socialapi;

/**
 * Finds which list answers {@link RestorableChecker#isTouitPositionRestorable(TouitId)} for a stored list.
 */
public final class RestorableCheckers {

	private RestorableCheckers() {
	}

	/**
	 * The stored list may be wrapped in virtual layers (removed, inserted, replaced touits) that know
	 * which of its touits are shown; the outermost layer that is fully built answers. A layer still
	 * under construction (its wrapped list not set yet) can't, so the walk stops below it.
	 */
	@SuppressWarnings("unchecked")
	public static <N> RestorableChecker<N> forTouits(LoadedTouits<?, N> touits) {
		LoadedTouits<?, N> checker = touits;
		for (LoadedTouits<?, N> parent = touits.getParent(); parent instanceof LoadedTouitsWrapper && parent.isValidRestorableChecker(); parent = parent.getParent()) {
			checker = parent;
		}
		return checker;
	}
}
