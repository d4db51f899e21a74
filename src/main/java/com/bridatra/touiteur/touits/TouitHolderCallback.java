package com.bridatra.touiteur.touits;

/**
 * Told by {@link TouitListManager} when the displayed touits are about to be replaced and when
 * single touits were inserted, replaced or removed.
 */
public interface TouitHolderCallback<N> {
    void onDataChanging();

    /**
     * Called after single changes; a full replacement is announced before by onDataChanging.
     */
    void onTouitsUpdated();
}
