/*
 * Keeps in memory, unsorted, the users that the client's loadRetweeters call returns for one
 * tweet, page by page. setTouitId stores the tweet and reloads from scratch; loadPages then has
 * the page loader fetch every needed page with the current account, one loadMemoryPage call per
 * page. An HTTP failure is logged, sent to the progress handler and ends paging. The tweet id and
 * the account's user go into the parcel, and the account is looked up again on restore.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcelable;
import android.util.Log;

import co.tophe.HttpException;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.ListPagingInteger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;

public class TouitListFavoritedBy extends TouitListThreadedPagedInMemory<ListPagingInteger, TwitterAccount, TwitterNetwork> implements android.os.Parcelable {

	/**
	 * The account whose client fetches the pages; it can be replaced with setmAccount.
	 */
	private TwitterAccount mAccount;
	/**
	 * Must be set before loading and before writeToParcel, which calls getString on it.
	 */
	private TouitId<TwitterNetwork> tweetId;
	
	public TouitListFavoritedBy(TwitterAccount account) {
		super(TouitList.SortOrder.SORT_NONE, TouitListThreaded.WaitType.NO_WAIT);
		mAccount = account;
	}

    /**
     * Reloads from scratch on every call, even when the id is the same.
     */
    public void setTouitId(TouitId<TwitterNetwork> touitId) {
        Log.e("", "setTouitId() "+touitId);
        this.tweetId = touitId;

        Log.e("", "setTouitId() will reload");
        reloadFromScratch();
    }

    /**
     * Unlike setTouitId, replacing the account does not reload the list.
     */
    public void setmAccount(TwitterAccount newAccount) {
        mAccount = newAccount;
    }

	/**
	 * Leaves mAccount and tweetId unset, so both must be given before loading.
	 */
	protected TouitListFavoritedBy(TouitList.SortOrder order, TouitListThreaded.WaitType hasMoreReachedFirstUpate) {
		super(order, hasMoreReachedFirstUpate);
	}

	@Override
	public void loadPages(LoadedTouits.Builder<?, TwitterNetwork> realBuilder) throws Exception {
		try {
            getPageLoader().loadAllNeededPages(realBuilder, mAccount, null);
		} catch (HttpException e) {
			// Temporary failures are logged as a warning with the message only; any other failure
			// is logged with its stack trace.
			if (e.isTemporaryFailure())
				AppLogger.getInstance().w("PlumeSocial", "search I/O exception "+e.getMessage());
			else
				AppLogger.getInstance().e("PlumeSocial", "search exception", e);
			if (null!=mProgressHandler)
				mProgressHandler.onError(e);
			// Marks the list as having no more pages, so paging stops after the error.
			realBuilder.setHasMore(false);
		} finally {
			// Runs on both success and failure.
			mAccount.setCanShowRateLimit();
		}
	}

	@Override
	protected ListPagingInteger loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> realTwitterBuilder, ListPagingInteger conversationPaging, TwitterAccount account) throws Exception {
        Log.e("", "loadMemoryPage() page "+conversationPaging.page);
		// Returns the paging for the next page as given by the client.
		return mAccount.getClient().loadRetweeters(realTwitterBuilder, tweetId, conversationPaging);
	}

	@Override
	protected ListPagingInteger getFirstPage() {
		return ListPagingInteger.getFirstPage();
	}

    //region implementation of Parcelable interface

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as a string and read back with Long.parseLong, so the id must be numeric.
        dest.writeString(tweetId.getString());
        dest.writeParcelable(mAccount==null ? null : mAccount.getUser(), 0);
    }

    public TouitListFavoritedBy(android.os.Parcel in) {
        super(in);
        // Must match the write order: the tweet id first, then the user.
        this.tweetId = TweetId.fromId(Long.parseLong(in.readString()));
        User<TwitterNetwork> user = in.readParcelable(getClass().getClassLoader());
        final TwitterAccount account = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(user);
        // Falls back to the default Twitter account when no account matches the saved user,
        // including when that user was null.
        mAccount = null==account ? SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class) : account;
    }

    public static final Parcelable.Creator<TouitListFavoritedBy> CREATOR = new Parcelable.Creator<TouitListFavoritedBy>() {
        public TouitListFavoritedBy createFromParcel(android.os.Parcel source) {
            return new TouitListFavoritedBy(source);
        }

        public TouitListFavoritedBy[] newArray(int size) {
            return new TouitListFavoritedBy[size];
        }
    };
    //endregion

}
