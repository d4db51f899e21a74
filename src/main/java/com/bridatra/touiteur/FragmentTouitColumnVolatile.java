/*
 * Base for columns that are never saved: restoring is refused and no storage ids exist, while
 * subclasses supply the content.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.touits.TouitListManager;

public abstract class FragmentTouitColumnVolatile extends FragmentTouitColumn {
	public FragmentTouitColumnVolatile() {}
	public FragmentTouitColumnVolatile(RestorableBlob restore) { super(restore); }

	@Override
	protected TouitListManager createListManager() {
		return new TouitListManager(this.getActivitySender(), this, this);
	}

	@Override
	public final boolean canRestore() { return false; }

	@Override
	public boolean isVolatile() {
		return true;
	}

	/**
	 * The null storage id and the false canRestore are both final, so subclasses cannot turn
	 * saving back on.
	 */
	@Override
	protected final ColumnID[] getStorageID() {
		return null;
	}

}
