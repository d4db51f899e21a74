package com.bridatra.touiteur.touits;

import com.bridatra.touiteur.RestorableTouitPos;

/**
 * Told by {@link TouitListManager} around each commit of new data into the displayed list, so the
 * column can save its scroll position before and restore it after.
 */
public interface TouitHolderListener {
    void onBeforeUpdate();

    /**
     * @param delay in milliseconds before the position should be restored
     */
    void onUpdateFinished(int delay);

    /**
     * The touit to scroll back to; getRestoreOffset gives its offset.
     */
    RestorableTouitPos getRestorePosition();

    int getRestoreOffset();
}
