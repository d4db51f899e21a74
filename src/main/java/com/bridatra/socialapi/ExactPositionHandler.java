package com.bridatra.socialapi;

/**
 * An {@link LoadedTouits.InexactPositionHandler} that does not handle anything. The builder must always provide an exact position
 */
public class ExactPositionHandler implements LoadedTouits.InexactPositionHandler {
    public static final ExactPositionHandler INSTANCE = new ExactPositionHandler();

    private ExactPositionHandler() {
    }

    /**
     * Throws on every call, so it suits only builders that always give an exact position.
     */
    @Override
    public int getInexactIndex(int previousStoredTouitIndex, int nextStoredTouitIndex, int position, int touitsCountWithGaps, TouitList.SortOrder order) {
        // default builds does not handle this case
        // we assume we always add the exact position
        throw new IllegalStateException("should not be called");
    }
}
