package com.bridatra.touiteur;

/**
 * handler to restore a touit position when updating a column
 */
public interface TouitPosRestorer {
    /**
     * restore the position of a column
     *
     * @param columnView the column view
     * @param restore an optional touit position to use, might be {@code null}
     */
    void restorePosition(ColumnView columnView, RestorableTouitPos restore);
}
