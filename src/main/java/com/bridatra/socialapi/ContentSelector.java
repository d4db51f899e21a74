package com.bridatra.socialapi;

/**
 * Finds the touit to show in place of one that is no longer in the list (restoring a scroll
 * position): the touit that came right after it in reading order, else the one right before it.
 */
public final class ContentSelector implements LoadedTouits.TouitIndexFinder {
	public static final ContentSelector DEFAULT = new ContentSelector();

	private ContentSelector() {
	}

	/**
	 * @return the index of an existing touit next to the missing one, or -1 if there's none
	 */
	@Override
	public int resolve(int olderPosition, int newerPosition, int exactPosition, TouitList.SortOrder sortOrder) {
		// In NEWER_FIRST order, the touit that came after the missing one is the older one;
		// otherwise it is the newer one. exactPosition is not used.
		if (sortOrder == TouitList.SortOrder.NEWER_FIRST)
			return olderPosition != -1 ? olderPosition : newerPosition;
		return newerPosition != -1 ? newerPosition : olderPosition;
	}
}
