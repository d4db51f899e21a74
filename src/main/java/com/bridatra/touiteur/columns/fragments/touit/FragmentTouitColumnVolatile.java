/*
 * Base for touit columns that are not kept across restarts: canRestore is fixed to false and no
 * position storage id is given, and both methods are final, so subclasses cannot change them. The
 * list manager is a plain TouitListManager built with false as its third argument and the caller's
 * stackFromBottom.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.SocialNetwork;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.touiteur.ColumnID;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public abstract class FragmentTouitColumnVolatile<D extends ColumnRestorableTouit<?, N>, L extends TouitListThreaded<?, ?, N>, N extends SocialNetwork>
		extends FragmentTouitColumn<D, L, N> {

    protected FragmentTouitColumnVolatile() {
	}

	@Override
	protected final ColumnID[] getPositionStorageID() {
		return null;
	}
	
	@Override
	protected TouitListManager<L, N> createListManager(ExtendedListView listView, boolean stackFromBottom) {
        return new TouitListManager<L, N>(getActivitySender(), listView, false, stackFromBottom);
	}

	@Override
	public final boolean canRestore() {
		return false;
	}
	
}
