/*
 * List-level touit entry that lets its loading list be saved under a name, refreshed, or offered
 * its search term as a default save name. It ranks after every other touit type and equal to
 * another save list.
 */
package com.bridatra.socialapi;

import android.os.Parcel;

public class TouitSaveList extends Touit {
	private TouitListThreaded mLoadingList;

	public TouitSaveList(TouitListThreaded loadingList) {
		super(null, TouitId.INVALID_ID);
		this.mLoadingList = loadingList;
	}

	/**
	 * The parcel form leaves the loading list null, so setLoadingList must supply it before
	 * refresh or getDefaultSave is called.
	 */
	TouitSaveList(Parcel in) {
		super(in);
		// the account is irrelevant as the object does not have to associated with a specific account
	}

	protected void setLoadingList(TouitListThreaded loadingList) {
		mLoadingList = loadingList;
	}

	@Override
	public String getPic(int nbLines) {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if ( this==o )
			return true;
		if ( !(o instanceof TouitSaveList) )
			return false;
		return super.equals(o);
	}

	@Override
	public boolean isShortTermSender() {
		return true;
	}

	public void saveList(String name) {
		// Saving is skipped when the context has no list storage configured.
		if (TouitContext.getListStorage() != null)
			TouitContext.getListStorage().storeList(mLoadingList, name);
	}

	public void refresh() {
		mLoadingList.refresh();
	}

	public CharSequence getDefaultSave() {
		return mLoadingList.getSearchTerm();
	}

	@Override
	public int compareTo(Touit another) {
		// Any touit that is not a save list, not only pending or has-more entries, gets 1.
		int order = 1;
		if ( another instanceof TouitSaveList ) order = 0;
		else if ( another instanceof TouitPending ) order = 1;
		else if ( another instanceof TouitHasMore ) order = 1;
		return order;
	}
}
