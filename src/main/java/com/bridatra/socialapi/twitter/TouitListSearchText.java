/*
 * Runs a Twitter text search for tweets in pages of 100. Each page enables filtering and calls the
 * client's searchTweets with the term, the page and the retweet flag. setSearchTerm records the
 * flag before delegating, and the flag is persisted after the superclass state. Resetting the
 * loader clears the since ID, so the next first page has no lower bound.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;

import androidx.loader.content.Loader;

import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;

public class TouitListSearchText extends TouitListSearch<ListPagingTwitterPageFast> {

    public static final Creator<TouitListSearchText> CREATOR = new Creator<TouitListSearchText>() {
        @Override
        public TouitListSearchText createFromParcel(Parcel source) {
            return new TouitListSearchText(source);
        }

        @Override
        public TouitListSearchText[] newArray(int size) {
            return new TouitListSearchText[size];
        }
    };

    /**
     * Defaults to false; carries across parcels as one byte after the superclass fields.
     */
    private boolean mWithRetweets;

    public TouitListSearchText(TwitterAccount mAccount, TouitList.SortOrder sortOrder, TouitListThreaded.WaitType waitForMenu) {
        super(mAccount, sortOrder, waitForMenu);
    }

    public TouitListSearchText(Parcel in) {
        super(in);
        mWithRetweets = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.mWithRetweets ? (byte) 1 : (byte) 0);
    }

    @Override
    protected final ListPagingTwitterPageFast getFirstPage() {
        ListPagingTwitterPageFast.Builder builder = new ListPagingTwitterPageFast.Builder();

        // With a since ID, paging stops on reaching it, so a refresh only fetches newer results.
        builder.setAmountPerPage(100)
                .setSinceId(getSinceId())
                .setStopsAtSinceId(getSinceId()!=null);

        return builder.build();
    }

    @Override
    public boolean setSearchTerm(String value, boolean withRetweets) {
        // Stored even when the term is unchanged and no reload follows, so it takes effect at the
        // next load.
        mWithRetweets = withRetweets;
        return super.setSearchTerm(value, withRetweets);
    }

    @Override
    public ListPagingTwitterPageFast loadMemoryPage(LoadedTouits.Builder<?, TwitterNetwork> builder, ListPagingTwitterPageFast memoryPage, Void param) throws Exception {
        // Filtering is switched on for every page, because each page fetch can be the first one on
        // that builder.
        TouitListThreadedPagedInMemory.getInMemoryBuilder(builder).filterEnabled = true;
        return mAccount.getClient().searchTweets(builder, mTerm, memoryPage, mWithRetweets);
    }

    @Override
    public void onLoaderReset(Loader<LoadedTouits.Builder> loader) {
        // Cleared before the superclass reset, so the next getFirstPage builds with no since
        // bound.
        setSinceId(null);
        super.onLoaderReset(loader);
    }

    @Override
    public <L extends LoadedTouits<?, TwitterNetwork>> L getLoadedTouitsWithType(Class<? extends L> classType) {
        return super.getLoadedTouitsWithType(classType);
    }
}
