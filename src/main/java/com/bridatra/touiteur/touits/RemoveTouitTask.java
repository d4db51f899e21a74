/*
 * Swaps a new touit list into the adapter and tells the RecyclerView which rows went away,
 * adjusting the expanded position; if the touit is not found but the list changed, the whole list
 * is redrawn instead.
 */
package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.ExactPositionStrategy;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitId;
import com.bridatra.touiteur.Touiteur;
import com.belletec.recyclerview.ExpandableRecyclerView;

final class RemoveTouitTask implements Runnable {
    final TouitAdapter adapter;
    final TouitId id;
    final LoadedTouits touits;

    RemoveTouitTask(TouitAdapter adapter, TouitId id, LoadedTouits newList) {
        this.adapter = adapter;
        this.id = id;
        this.touits = newList;
    }

    @Override
    public void run() {
        // The index is taken before the swap, from the old list, because the removed touit is no
        // longer in the new one.
        final int index = adapter.touits.getTouitIndex(id, ExactPositionStrategy.INSTANCE, null);
        final boolean swapped = adapter.swapTouits(touits);
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index >= 0) {
                    int position = index;
                    if (adapter.recyclerView != null) {
                        int removedCount = 1;
                        // removing the expanded item also removes its children, removing one before it shifts it
                        if (adapter.expandedPosition != -1 && position >= adapter.expandedPosition) {
                            if (position == adapter.expandedPosition) {
                                removedCount = 1 + adapter.expandedCount;
                                adapter.setExpandedPosition(-1);
                            } else {
                                // A row below the expanded one sits after the expanded children,
                                // e.g. index 6 with expandedPosition 2 and expandedCount 3 is
                                // removed at adapter position 9.
                                position += adapter.expandedCount;
                            }
                        } else if (position < adapter.expandedPosition) {
                            adapter.setExpandedPosition(adapter.expandedPosition - 1);
                        }
                        ExpandableRecyclerView.notifyItemsRemoved(adapter.recyclerView, position, removedCount);
                    }
                }
                else if (swapped)
                    adapter.notifyDataChanged();
            }
        });
    }
}
