/*
 * Base for Twitter lists loaded page by page. loadPage walks from the start page to the end page,
 * handing each page and the provider's current account to the subclass's loadList. A
 * TwitterException stops the walk, is logged and goes to the progress handler if one is set.
 * Loading may go on only while fewer than maxLoad items are written.
 */
package com.bridatra.socialapi.twitter;

import android.content.Context;
import android.os.Parcel;

import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreadedPaged;

import twitter4j.TwitterException;

/**
 * Base class for paged lists of Touit for Twitter users
 */
abstract class TouitListForTweeter extends TouitListThreadedPaged {
	protected final String 	mScreenName;
	/**
	 * the load limit
	 */
	protected final int		maxLoad;
	protected TwitterAccountProvider mAccountProvider;
	
	public TouitListForTweeter(Context context, boolean withAds, int max, String screenName, TwitterAccountProvider accountProvider, boolean loadViaMore) {
		super(context, withAds, true, TouitList.SortOrder.SORT_NONE, loadViaMore);
		mAccountProvider = accountProvider;
		maxLoad = max;
		mScreenName = screenName;
	}
	
	public void setAccountProvider(TwitterAccountProvider accountProvider) {
		mAccountProvider = accountProvider;
	}
	
	public TouitListForTweeter(Parcel in) {
		// Restores the fields in writeToParcel's order; the account provider is not parcelled, so
		// setAccountProvider has to supply it.
		super(in);
		maxLoad = in.readInt();
		mScreenName = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(maxLoad);
		out.writeString(mScreenName);
	}
	
	abstract void loadList(TwitterAccount ta, Object page) throws TwitterException;
	
	@Override
	final protected boolean loadPage(Object startPage, Object endPage) {
		final TwitterAccount ta = mAccountProvider.getTwitterAccount();
		try {
			Object page = startPage;
			while(!page.equals(endPage)) {
				loadList(ta, page);
				page = getNextPage(page);
			}
			loadList(ta, endPage);
		} catch(TwitterException e) {
			TouitContext.getLogger().w("TouitListForUser exception for "+ta, e);
			if (mProgressHandler!=null)
				mProgressHandler.thListError(this,e);
		}
		// With maxLoad 200, 150 written items return true and 200 return false.
		return getWriteContentSize()<maxLoad;
	}
}
