/*
 * Paged touit list bound to one account. Each page load asks the account provider for the current
 * account, then calls the subclass's loadList for every page from the start page through the end
 * page. The screen name and the cap on total loaded touits travel through a parcel, but the
 * account provider does not. After unparceling, setAccountProvider must be called before any page
 * is loaded.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class TouitListForAccount<T extends Account> extends TouitListThreadedPaged implements Parcelable {
	protected AccountProvider<T> mAccountProvider;
	/**
	 * Zero means no cap; otherwise loadPage reports no further pages once this many touits are
	 * held.
	 */
	protected final int maxTotalLoad;
	protected final String mScreenName;

	public TouitListForAccount(int maxTotalLoad, String screenName, AccountProvider<T> accountProvider, boolean loadViaMore) {
		super(SortOrder.SORT_NONE, loadViaMore);
		this.mAccountProvider = accountProvider;
		this.maxTotalLoad = maxTotalLoad;
		this.mScreenName = screenName;
	}

	public TouitListForAccount(Parcel in) {
		super(in);
		maxTotalLoad = in.readInt();
		mScreenName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(maxTotalLoad);
		out.writeString(mScreenName);
	}

	public void setAccountProvider(AccountProvider<T> accountProvider) {
		this.mAccountProvider = accountProvider;
	}

	protected abstract boolean loadList(T a, Object pageid) throws Exception;

	@Override
	protected final boolean loadPage(Object pageFrom, Object pageTo) {
		boolean retValue = false;
		T mAccount = mAccountProvider.provideAccount();
		if ( mAccount!=null )
			try {
				Object nextPage = pageFrom;
				// Intermediate pages are loaded for their side effects and their results are
				// ignored; only the result for pageTo decides the return value.
				while ( !nextPage.equals(pageTo) ) {
					loadList(mAccount, nextPage);
					nextPage = getNextPage(nextPage);
				}
				retValue = loadList(mAccount, pageTo);
			} catch (Exception e) {
				TouitContext.getLogger().w("exception for "+mAccount+" in "+this, e);
				if ( mProgressHandler!=null )
					mProgressHandler.thListError(this, e, mAccount);
			}
		// Example: with a cap of 100 and 100 touits written, this returns false even when the last
		// page loaded successfully.
		return retValue && (maxTotalLoad == 0 || getWriteContentSize() < maxTotalLoad);
	}

	@Override
	public String toString() {
		return super.toString()+":"+mScreenName;
	}
}
