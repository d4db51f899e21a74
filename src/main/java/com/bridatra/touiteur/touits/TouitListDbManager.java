/*
 * TouitListManager for lists read from the touit database. It never runs in search mode. On
 * release it releases its list before the base class detaches and drops it.
 */
package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitListFromTouitDB;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.events.TouitRef;
import com.bridatra.widgets.scroll.ExtendedListView;
import com.squareup.otto.Subscribe;

public class TouitListDbManager<L extends TouitListFromTouitDB<N>, N extends Object> extends TouitListManager<L, N> {
    public TouitListDbManager(TouiteurActivity activity, ExtendedListView listView, boolean reverseOrder) {
        super(activity, listView, false, reverseOrder);
    }

    /**
     * Unlike the base handler, this one also removes the touit when this manager posted the event
     * itself; nothing happens while the adapter has no rows.
     */
    @Override
    @Subscribe
    public void onRemoveTweetEvent(TouitRef event) {
        if (event != null) {
            TouitId touitId = event.touitId;
            if (touitId != null) {
                if (adapter != null && adapter.count > 0) {
                    removeTouit(touitId);
                }
            }
        }
    }

    @Override
    public final void release2() {
        // The list must be released before super.release2 sets touitList to null, and a list must
        // be set by then.
        touitList.release();
        super.release2();
    }
}
