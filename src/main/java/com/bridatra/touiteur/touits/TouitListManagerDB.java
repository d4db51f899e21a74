package com.bridatra.touiteur.touits;

import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TouitListFromTouitDB;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * This subclass of {@link TouitListManager} is dedicated to TouitList that read from the DB,
 * and need to be acquired/released to load/unload
 *
 */
public class TouitListManagerDB<L extends TouitListFromTouitDB<N>, N extends SocialNetwork> extends TouitListManager<L, N> {

    public TouitListManagerDB(TouiteurActivity activity, ExtendedListView listView, boolean startsAtNewest) {
        super(activity, listView, false, startsAtNewest);
    }

    @Override
    public void release2() {
        // The DB list is released before the base class drops its reference, which happens in
        // super.release2(); a list must be set when this is called.
        getTouitList().release();
        super.release2();
    }

    public void acquire() {
        // Needs a list to be set first; it loads the DB-backed data that release() unloads.
        getTouitList().acquire();
    }
}
