package com.bridatra.touiteur.columns;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 *         Provider for Touiteur of the current displayed column
 */
public interface CurrentColumnProvider {
    /**
     * Listen for current column changed events
     */
    public interface CurrentColumnChanged {
        /**
         * Called when the current column changed
         * @param currentColumn non null
         */
        void onCurrentColumnChanged(@NonNull ColumnRestorableTouit currentColumn);
    }

    /**
     * @return the current column or null
     */
    @Nullable
    ColumnRestorableTouit getCurrentColumn();

    /**
     * Register to listen for current column changed events
     * @param listener
     */
    void registerColumnChanged(CurrentColumnChanged listener);

    /**
     * Unregister a current column changed listener
     * @param listener
     */
    void unregisterColumnChanged(CurrentColumnChanged listener);

}
