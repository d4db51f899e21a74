package com.bridatra.socialapi;

import android.os.Parcelable;

/**
 * A list of loaded touits that can be copied into a Builder, and from there parcelled or rebuilt.
 */
public interface LoadedTouits<B extends LoadedTouits.Builder<? extends LoadedTouits<? extends B, N>, N>, N> extends LoadedTouitsReadable<N> {

    /**
     * create a Parcelable clone of that list
     */
    B toParcelable();

    /**
     * create a Builder clone of that list
     */
    B toBuilder();

    /**
     * clear the cache for all pending Touit
     */
    void clearTouitCache();

    int size();

    /**
     * Items may be HasMoreMarker placeholders, not only touits.
     */
    HasMoreMarker get(int index);

    /**
     * The list this one was refreshed from.
     */
    LoadedTouits<?, N> getParent();

    TouitList.SortOrder getSortOrder();

    public interface Builder<L extends LoadedTouits<?, N>, N> extends Parcelable {
        int size();

        /**
         * refresh is the list being replaced and becomes the parent of the new list.
         */
        public L build(LoadedTouits<?, N> refresh);

        public <W extends Builder<?, N>> W findLoadedTouitsBuilderByClass(Class<? extends W> classDataBuilder);

        public void setHasMore(boolean hasMore);

        public boolean hasMore();
    }

    public <W extends LoadedTouits<?, N>> W findLoadedTouitsByClass(Class<? extends W> classData);

	/**
	 * Find the list index of the touit with that MarkId
	 * @param mark to search
	 * @param finder the class to find that mark in the list
	 * @param touitRef that mark represents
	 * @return the index of the touit or -1.
	 */
	int getTouitIndex(TouitId<N> mark, TouitIndexFinder finder, TimeStampedTouit<N> touitRef);

    interface TouitIndexFinder {
        /**
         * Gives the index for a touit not found exactly, from its nearest older and newer touits and sortOrder.
         */
        int resolve(int olderPosition, int newerPosition, int exactPosition, TouitList.SortOrder sortOrder);
    }

    interface InexactPositionHandler {
        /**
         * @return the index to use for a touit whose exact position is unknown
         */
        int getInexactIndex(int previousStoredTouitIndex, int nextStoredTouitIndex, int position, int touitsCountWithGaps, TouitList.SortOrder order);
    }

    /**
     * @param index from {@link #getRestorableTouit(int, com.bridatra.socialapi.Account)}
     * @return the index of the touit in the backend storage
     */
    public int getStorageIndex(final int index);

    /**
     * @param listIndexSelected in this list
     * @param account for the network we might need to load data for
     * @return a Touit suitable to be navigated to its details
     */
    public TimeStampedTouit<N> getRestorableTouit(final int listIndexSelected, final Account<N> account);

    boolean hasContentTouits();

    /**
     * @return true if a touit with that id is in this list
     */
    default boolean contains(TouitId<N> touitId) {
        for (int i = 0; i < size(); i++) {
            HasMoreMarker item = get(i);
            if (item instanceof TimeStampedTouit && ((TimeStampedTouit<?>) item).getId().equals(touitId))
                return true;
        }
        return false;
    }
}
