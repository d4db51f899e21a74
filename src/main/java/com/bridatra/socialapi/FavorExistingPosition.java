package com.bridatra.socialapi;

/**
 * An {@link LoadedTouits.InexactPositionHandler} that uses the approximation position provided to determine its index.
 */
public class FavorExistingPosition implements LoadedTouits.InexactPositionHandler {
    public static final FavorExistingPosition INSTANCE = new FavorExistingPosition();

    private FavorExistingPosition() {
    }

    /**
     * Returns the given approximate position unchanged; the neighbour indices, count and order are
     * ignored.
     */
    @Override
    public int getInexactIndex(int previousStoredTouitIndex, int nextStoredTouitIndex, int position, int touitsCountWithGaps, TouitList.SortOrder order) {
        // approximate index is good
        return position;
    }
}
