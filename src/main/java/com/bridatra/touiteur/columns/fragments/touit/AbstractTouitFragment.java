/*
 * Base for touit column fragments that never restore their scroll position and report no column
 * ids. It builds their list controller as a plain TouitListManager on the hosting
 * TouiteurActivity, passing false as the third constructor argument and forwarding the restorable
 * flag unchanged.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.ColumnID;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public abstract class AbstractTouitFragment<D extends ColumnRestorableTouit<?, N>, L extends TouitListThreaded<?, ?, N>, N> extends FragmentTouitColumn<D, L, N> {

    protected AbstractTouitFragment() {
    }

    /**
     * Final, so no subclass can turn position restoring back on.
     */
    @Override
    public final boolean usesRestorePosition() {
        return false;
    }

    @Override
    protected final ColumnID[] getColumnIds() {
        return null;
    }

    @Override
    protected TouitListManager<L, N> createTouitController(ExtendedListView touitListView, boolean restorable) {
        // The third argument is always false for these fragments, while restorable is passed through.
        return new TouitListManager<L, N>((TouiteurActivity) getActivity(), touitListView, false, restorable);
    }
}
