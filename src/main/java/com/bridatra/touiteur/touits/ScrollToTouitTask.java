package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.ExactPositionStrategy;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitId;
import com.bridatra.touiteur.Touiteur;

/**
 * A new list has been loaded in background, look for the Touit and scroll to it
 */
final class ScrollToTouitTask implements Runnable {
    final TouitAdapter adapter;
    final TouitId id;
    final TimeStampedTouit touit;
    final LoadedTouits touits;

    ScrollToTouitTask(TouitAdapter adapter, TouitId id, TimeStampedTouit touit, LoadedTouits newList) {
        this.adapter = adapter;
        this.id = id;
        this.touit = touit;
        this.touits = newList;
    }

    @Override
    public void run() {
        // look for the exact Id
        int count = touits.getTouitIndex(id, ExactPositionStrategy.INSTANCE, null);
        if (count < 0)
            // fall back to the Id of the Touit itself
            count = touits.getTouitIndex(touit.getId(), ExactPositionStrategy.INSTANCE, null);

        final int index = count;
        final boolean swapped = adapter.swapTouits(touits);
        // Only the refresh and the scroll are posted to the UI thread; the swap itself has already
        // happened on the calling thread.
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A swapped list is always refreshed, then a found touit is scrolled to.
                if (swapped)
                    adapter.notifyDataChanged();
                if (index>=0)
                    adapter.recyclerView.scrollToPosition(index);
            }
        });
    }
}
