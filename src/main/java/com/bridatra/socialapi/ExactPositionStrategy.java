package com.bridatra.socialapi;

/**
 * Finds only the touit with the very id searched: a touit that is not in the list gives -1.
 */
public final class ExactPositionStrategy implements LoadedTouits.TouitIndexFinder {
	public static final ExactPositionStrategy INSTANCE = new ExactPositionStrategy();
	/**
	 * A second name for the single instance.
	 */
	public static final ExactPositionStrategy EXACT = INSTANCE;

	private ExactPositionStrategy() {
	}

	@Override
	public int resolve(int olderPosition, int newerPosition, int exactPosition, TouitList.SortOrder sortOrder) {
		// No touit stands in for a missing one, so every id that is not found gives -1.
		return -1;
	}
}
