package com.bridatra.socialapi;

/**
 * Finds which list answers {@link RestorableChecker#isTouitPositionRestorable(TouitId)} for a stored list.
 */
public final class RestorableCheckers {

	private RestorableCheckers() {
	}

	/**
	 * The stored list may be wrapped in virtual layers (removed, inserted, replaced touits) that know
	 * which of its touits are shown; the outermost layer of its own chain that is fully built answers.
	 * A layer still under construction (its wrapped list not set yet) can't, so the walk stops below
	 * it; the walk also stops at the list this one refreshed, whose layers are about older data.
	 */
	public static <N> RestorableChecker<N> forTouits(LoadedTouits<?, N> touits) {
		LoadedTouits<?, N> checker = touits;
		LoadedTouits<?, N> parent = touits.getParent();
		while (parent instanceof LoadedTouitsWrapper && ((LoadedTouitsWrapper<?, N>) parent).wrapped == checker
				&& parent.isValidRestorableChecker()) {
			checker = parent;
			parent = parent.getParent();
		}
		return checker;
	}
}
