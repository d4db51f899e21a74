/*
 * Keeps in memory, newest first, the favorites of either one account or of every authorized
 * Twitter account combined into the same builder. setViewer picks the account and reloads only
 * when the choice changes. The first page carries the base's since id and stops there when one is
 * known, so a refresh does not refetch older favorites. Each account is loaded with the page
 * loader, one loadMemoryPage call per page. An HTTP failure for one account is logged and
 * reported, and loading goes on with the next account.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import co.tophe.HttpException;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;

public class TouitListFavorites extends TouitListThreadedPagedInMemory<ListPagingTwitterPageFast, TwitterAccount, TwitterNetwork> {

	/**
	 * Null means the favorites of all authorized accounts are merged.
	 */
	@Nullable
    private TwitterAccount forUser;

	public TouitListFavorites(TouitListThreaded.WaitType waitType) {
		super(TouitList.SortOrder.NEWER_FIRST, waitType);
	}

    private TouitListFavorites(Parcel in) {
        super(in);
		final User user = in.readParcelable(getClass().getClassLoader());
		// If no account matches the saved user, the cast of null keeps forUser null, which means
		// all accounts.
		if (null!=user)
			forUser = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(user);
    }

	public void setViewer(@Nullable TwitterAccount viewer) {
		// Reloads only on a real change: null to null or A to A does nothing, while null to A, A
		// to null or A to B reloads.
		if ((null==viewer && null!=forUser)
				|| (null!=viewer && !viewer.equals(forUser))) {
			forUser = viewer;
			reloadFromScratch();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Saves only the account's user; the constructor maps it back to an account.
		dest.writeParcelable(forUser==null ? null : forUser.getUser(), 0);
	}

	@Override
    protected ListPagingTwitterPageFast getFirstPage() {
        // With a since id of, say, 100, paging starts from it and stops there; with none,
        // setStopsAtSinceId gets false and paging is not cut short.
        return ListPagingTwitterPageFast.getFirstPageBuilder().setSinceId(getSinceId()).setStopsAtSinceId(getSinceId()!=null).build();
    }

	@Override
	public void loadPages(LoadedTouits.Builder<?, TwitterNetwork> loadedBuilder) throws Exception {
		AppLogger.getInstance().v("PlumeSocial", "Get favorites for "+(null==forUser ? "all" : forUser));

		if (null!=forUser) {
			loadFavoritesForAccount(forUser, loadedBuilder);
		} else {
			for(TwitterAccount userAccount : SocialApi.getAccountProvider().getAccountsOfType(TwitterAccount.class)) {
				// Accounts that are not authorized are skipped.
				if (userAccount.isAccountAuthorized())
					loadFavoritesForAccount(userAccount, loadedBuilder);
			}
		}
    }

	/**
	 * Loads one page of favorites for the given account.
	 *  
	 * @param realBuilder Builder to add tweets for the current loading request
	 * @param page current paging
	 * @param account current account
	 * @return the next paging for the memory loading
	 */
	@Override
	public ListPagingTwitterPageFast loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> realBuilder, ListPagingTwitterPageFast page, TwitterAccount account) throws Exception {
		ListPagingTwitterPageFast nextPage = account.getClient().loadFavorites(realBuilder, account.getUser(), page);
		LoadedTouitsInMemory.Builder realInMemoryBuilder = getInMemoryBuilder(realBuilder);
        // The size logged is the builder's total so far, which includes earlier pages and
        // accounts, not this page alone.
        AppLogger.getInstance().v("PlumeSocial", realInMemoryBuilder.size()+" Favorites acquired for account: "+account);
		return nextPage;
	}

    private void loadFavoritesForAccount(TwitterAccount account, LoadedTouits.Builder<?, TwitterNetwork> realBuilder) throws Exception {
        try {
            AppLogger.getInstance().d("PlumeSocial", "Thread Favorites for "+account);
            getPageLoader().loadAllNeededPages(realBuilder, account, null);
        } catch (HttpException e) {
            if (e.isTemporaryFailure())
                AppLogger.getInstance().w("PlumeSocial", "search I/O exception "+e.getMessage());
            else
                AppLogger.getInstance().e("PlumeSocial", "getFavorites exception", e);
            // The error is not rethrown, so the loop in loadPages moves on to the next account.
            if (null!=mProgressHandler)
                mProgressHandler.onError(e);
        } finally {
            // Runs whether or not the pages loaded.
            account.setCanShowRateLimit();
        }
    }

	public static final Parcelable.Creator<TouitListFavorites> CREATOR = new Parcelable.Creator<TouitListFavorites>() {
        @Override
        public TouitListFavorites createFromParcel(Parcel in) {
            return new TouitListFavorites(in);
        }

        @Override
        public TouitListFavorites[] newArray(int size) {
            return new TouitListFavorites[size];
        }
    };

}
