/*
 * Swaps a new touit list into the adapter and tells the RecyclerView about one inserted row,
 * keeping an expanded row and its children in step; TouitAdapter.insertTouit runs it inside
 * runWithListener.
 */
package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.ExactPositionStrategy;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.Touiteur;
import com.belletec.recyclerview.ExpandableRecyclerView;

final class InsertTouitTask implements Runnable {
    final TouitAdapter adapter;
    final LoadedTouits touits;
    final TimeStampedTouit touit;

    InsertTouitTask(final TouitAdapter adapter, final LoadedTouits newList, final TimeStampedTouit touit) {
        this.adapter = adapter;
        this.touits = newList;
        this.touit = touit;
    }

    @Override
    public void run() {
        final boolean swapped = adapter.swapTouits(touits);
        // The index is looked up after the swap, in the new list, because that is where the
        // inserted touit exists; a negative result means it is not there, and only a changed list
        // is then redrawn.
        final int count = adapter.touits.getTouitIndex(touit.getId(), ExactPositionStrategy.INSTANCE, null);
        final int index = count;
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index >= 0) {
                    int position = index;
                    if (adapter.recyclerView != null) {
                        int insertedCount = 1;
                        // keep the expanded item and its children in place
                        if (adapter.expandedPosition != -1) {
                            // An insert at or above the expanded row pushes that row down by one;
                            // an insert below it lands after the expanded children, e.g. index 5
                            // with expandedPosition 2 and expandedCount 3 becomes adapter position
                            // 8.
                            if (position <= adapter.expandedPosition) {
                                adapter.setExpandedPosition(adapter.expandedPosition + 1);
                            } else {
                                position += adapter.expandedCount;
                            }
                        }
                        ExpandableRecyclerView.notifyItemsInserted(adapter.recyclerView, position, insertedCount);
                    }
                }
                else if (swapped)
                    adapter.notifyDataChanged();
            }
        });
    }
}
