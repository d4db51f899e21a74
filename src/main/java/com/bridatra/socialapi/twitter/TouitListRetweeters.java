/*
 * Loads the accounts that retweeted a single tweet, using ListPagingInteger pages and the client
 * of mAccount. setTouitId must supply the tweet first; it stores the ID and restarts loading.
 * loadPages then runs the page loader, which calls loadMemoryPage and, through it, the client's
 * loadRetweeters for each page, and marks the list as having no more entries whether the load
 * succeeded or failed. Across parcels the tweet ID is stored as a string and the account as its
 * user, resolved back through the account provider with the default Twitter account as fallback.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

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

public class TouitListRetweeters extends TouitListThreadedPagedInMemory<ListPagingInteger, TwitterAccount, TwitterNetwork> implements Parcelable {
    /**
     * Leaves mAccount unset; setmAccount must provide it before loadPages runs.
     */
    public TouitListRetweeters() {
        super(TouitList.SortOrder.NEWER_FIRST, TouitListThreaded.WaitType.NO_WAIT);
    }

    public TouitListRetweeters(TwitterAccount account) {
        super(TouitList.SortOrder.NEWER_FIRST, TouitListThreaded.WaitType.NO_WAIT);
        mAccount = account;
    }

    private TwitterAccount mAccount;
    private TouitId<TwitterNetwork> tweetId;

    public void setmAccount(TwitterAccount account) {
        this.mAccount = account;
    }

    public void setTouitId(TouitId<TwitterNetwork> ident) {
        tweetId = ident;
        reloadFromScratch();
    }

    protected TouitListRetweeters(TwitterAccount account, TouitList.SortOrder sortOrder, TouitListThreaded.WaitType waitForMenu) {
        super(TouitList.SortOrder.NEWER_FIRST, waitForMenu);
        mAccount = account;
    }


    @Override
    public void loadPages(LoadedTouits.Builder<?, TwitterNetwork> builder) throws Exception {
        try {
            getPageLoader().loadAllNeededPages(builder, mAccount, null);
            // After the loader has fetched what it needs, no further page is offered to the UI.
            builder.setHasMore(false);
        } catch (HttpException e) {
            // Temporary failures are logged as warnings without a stack trace; all others are
            // logged as errors with one.
            if (e.isTemporaryFailure()) {
                AppLogger.getLogger().w("PlumeSocial", "search I/O exception " + e.getMessage());
            } else {
                AppLogger.getLogger().e("PlumeSocial", "search exception", e);
            }
            if (mProgressHandler != null)
                mProgressHandler.onError(e);
            builder.setHasMore(false);
        } finally {
            // Runs on both paths and dereferences mAccount, so an account must be set before
            // loading.
            mAccount.setCanShowRateLimit();
        }
    }

    @Override
    protected ListPagingInteger getFirstPage() {
        return ListPagingInteger.getFirstPage();
    }

    @Override
    protected ListPagingInteger loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> builder, ListPagingInteger listPaging, TwitterAccount account) throws Exception {
        // Uses the field rather than the account parameter; loadPages passes mAccount as that
        // parameter, so both are the same object.
        return mAccount.getClient().loadRetweeters(builder, tweetId, listPaging);
    }

    public TouitListRetweeters(Parcel in) {
        super(in);
        // The ID was written with getString and is parsed back as a long, so it has to be a
        // numeric string.
        tweetId = TweetId.fromId(Long.parseLong(in.readString()));
        User<TwitterNetwork> user = in.readParcelable(getClass().getClassLoader());
        // Maps the parcelled user back to a live account, falling back to the default Twitter
        // account when no account matches.
        TwitterAccount acc = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(user);
        if(acc == null) {
            acc = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
        }
        mAccount = acc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(tweetId.getString());
        Parcelable p = null;
        if(mAccount!=null) {
            p = mAccount.getUser();
        }
        // Writes null when there is no account, and the reading side then uses the default
        // account.
        dest.writeParcelable(p, 0);
    }

    public static final Creator<TouitListRetweeters> CREATOR = new Creator<TouitListRetweeters>() {
        @Override
        public TouitListRetweeters createFromParcel(Parcel source) {
            return new TouitListRetweeters(source);
        }

        @Override
        public TouitListRetweeters[] newArray(int size) {
            return new TouitListRetweeters[size];
        }

    };
}
