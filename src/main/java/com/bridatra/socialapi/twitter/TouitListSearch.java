/*
 * Base for Twitter search lists that keep a search term and the account used to search, and page
 * results in memory with paging type P. createTouitBuilder wraps the superclass builder in a
 * LoadedTouitListSaveSearch builder. builderPostCreate unwraps it for the superclass and registers
 * this list as the save source, so the two must stay paired. loadPages runs the page loader and
 * turns HTTP failures into an error callback with no more pages. setSearchTerm stores a trimmed
 * term and restarts loading when the value differs.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.tophe.HttpException;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.ListPaging;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsPaged;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.User;

public abstract class TouitListSearch<P extends ListPaging<P>> extends TouitListThreadedPagedInMemory<P, Void, TwitterNetwork> {

    /**
     * Held trimmed once set; null until the first setSearchTerm unless restored from a parcel.
     */
    protected String mTerm;
    protected final TwitterAccount mAccount;

    protected TouitListSearch(TwitterAccount account, TouitList.SortOrder sortOrder, TouitListThreaded.WaitType waitForMenu) {
        super(sortOrder, waitForMenu);
        mAccount = account;
    }

    protected TouitListSearch(Parcel in) {
        super(in);
        mTerm = in.readString();
        User<TwitterNetwork> user = in.readParcelable(getClass().getClassLoader());
        // Falls back to the default Twitter account when no account matches the parcelled user.
        TwitterAccount acc = (TwitterAccount) SocialApi.getAccountProvider().getAccountByUser(user);
        if(acc == null) {
            acc = SocialApi.getAccountProvider().getDefaultAccountForType(TwitterAccount.class);
        }
        mAccount = acc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mTerm);
        Parcelable p = null;
        if(mAccount!=null) {
            p = mAccount.getUser();
        }
        // Writes null when there is no account; the parcel constructor then picks the default
        // account.
        dest.writeParcelable(p, 0);
    }

    public final String getSearchTerm() {
        return mTerm;
    }

    @Override
    public <B extends LoadedTouits.Builder<?, TwitterNetwork>> B createTouitBuilder(LoadedTouits.Builder<?, TwitterNetwork> builderWrap) {
        // Every builder from this list is the saving wrapper around the superclass builder;
        // builderPostCreate casts on that assumption.
        return (B) new LoadedTouitListSaveSearch.Builder<>(super.<LoadedTouits.Builder<?, TwitterNetwork>>createTouitBuilder(builderWrap));
    }

    @Override
    protected void builderPostCreate(LoadedTouits.Builder<?, TwitterNetwork> builder, Void param) {
        LoadedTouitListSaveSearch.Builder savedListBuilder = (LoadedTouitListSaveSearch.Builder) builder;
        // The superclass receives the inner builder it created itself, not the wrapper.
        super.builderPostCreate(savedListBuilder.getWrappedBuilder(), param);
        savedListBuilder.setSaveListSource(this);
    }

    @Override
    public void loadPages(LoadedTouits.Builder<?, TwitterNetwork> builder) throws Exception {
        AppLogger.getLogger().v("PlumeSocial", "Thread search for '"+mTerm+"' by "+mAccount);
        try {
            LoadedTouitsPaged.Builder<?, ?, TwitterNetwork> pagedBuilder = builder.findLoadedTouitsBuilderByClass(LoadedTouitsPaged.Builder.class);

            TouitId<TwitterNetwork> nextPageId = null;
            // lastPage stays null when no paged builder is present in the builder chain.
            ListPaging<?> lastPage = pagedBuilder != null ? pagedBuilder.getLoadMorePage() : null;
            if (lastPage instanceof ListPagingTwitterPageFast)
                nextPageId = ((ListPagingTwitterPageFast) lastPage).getMaxId();

            getPageLoader().loadAllNeededPages(builder, null, 1);

        } catch (HttpException e) {
            if (e.isTemporaryFailure()) {
                AppLogger.getLogger().w("PlumeSocial", "search I/O exception " + e.getMessage());
            } else {
                AppLogger.getLogger().e("PlumeSocial", "search exception", e);
            }
            if (mProgressHandler != null)
                mProgressHandler.onError(e);
            // An error also ends paging, so the UI offers no further page.
            builder.setHasMore(false);
        } finally {
            mAccount.setCanShowRateLimit();
        }
    }

    public boolean setSearchTerm(String value, boolean withRetweets) {
        // The raw value is compared with the stored trimmed term. For example, with "cats" stored,
        // " cats" counts as different, is trimmed back to "cats", and still triggers a reload.
        if (!TextUtils.equals(mTerm, value)) {
            mTerm = value.trim();
            reloadFromScratch();
            return true;
        }
        return false;
    }
}
