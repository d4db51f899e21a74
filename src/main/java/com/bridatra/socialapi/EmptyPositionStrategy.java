package com.bridatra.socialapi;

/**
 * Finds the slot where a touit that is not in the list would go: next to its nearest older and
 * newer touits, at the top of an empty list.
 */
public final class EmptyPositionStrategy implements LoadedTouits.TouitIndexFinder {
	public static final EmptyPositionStrategy INSTANCE = new EmptyPositionStrategy();

	private EmptyPositionStrategy() {
	}

	/**
	 * @param olderPosition index of the nearest older touit, or -1
	 * @param newerPosition index of the nearest newer touit, or -1
	 * @param exactPosition the insertion point found by id
	 */
	@Override
	public int resolve(int olderPosition, int newerPosition, int exactPosition, TouitList.SortOrder sortOrder) {
		// In NEWER_FIRST order, an older touit at 7 gives slot 7: the touit goes ahead of it and
		// pushes it down. A newer touit at 3 with no older one gives slot 4.
		if (sortOrder == TouitList.SortOrder.NEWER_FIRST) {
			// newer touits come first: the touit goes just before the older one, or after the newer one
			if (olderPosition != -1)
				return olderPosition;
			if (newerPosition != -1)
				return newerPosition + 1;
		} else {
			// newer touits come last: the touit goes just before the newer one, or after the older one
			if (newerPosition != -1)
				return newerPosition;
			if (olderPosition != -1)
				return olderPosition + 1;
		}
		// Neither neighbor was found: the slot before the insertion point is used, never below 0.
		// So 0 or 1 gives 0, and 5 gives 4.
		return Math.max(exactPosition - 1, 0);
	}
}
