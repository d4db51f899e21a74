/*
 * Text-search list that also collects streamed touits. offerTouit appends each incoming touit to a
 * bounded in-memory buffer, and loadPages moves that buffer into the in-memory load before it may
 * run the normal search load. The streaming side and the loader share the buffer, so it is a
 * copy-on-write list and it is drained under its own lock. setSearchTerm replaces the search
 * filter whenever a term change is accepted. onLoadNewer sets a flag so that the next load only
 * drains the buffer.
 */
package com.bridatra.socialapi.stream.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.LoadedTouits;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitListThreadedPagedInMemory;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.twitter.TouitListSearchText;
import com.bridatra.socialapi.twitter.TwitterNetwork;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class TouitListSearchTextStream extends TouitListSearchText implements StreamTouitHandler<TwitterNetwork> {

    /**
     * Each touit that does not push the buffer past 1000 entries is also offered here. May be
     * null.
     */
    public StreamTouitHandler<TwitterNetwork> delegate;

    public static final Parcelable.Creator<TouitListSearchTextStream> CREATOR = new Parcelable.Creator<TouitListSearchTextStream>() {

        @Override
        public TouitListSearchTextStream[] newArray(int size) {
            return new TouitListSearchTextStream[size];
        }

        @Override
        public TouitListSearchTextStream createFromParcel(Parcel source) {
            return new TouitListSearchTextStream(source);
        }
    };

    /**
     * Set by onLoadNewer and cleared at the end of the next loadPages, which skips the base search
     * load while it is set.
     */
    private boolean loadingNewer;

    private TouitListSearchTextStream(Parcel source) {
        super(source);
        // Without an account there is no filter stream, and setSearchTerm then creates no filter.
        if (mAccount == null)
            streamHandler = null;
        else
            streamHandler = FiltersStreamRegistry.getFiltersStream(mAccount);
    }

    public final AccountFiltersStream streamHandler;
    public SearchFilter searchListener;
    public final CopyOnWriteArrayList<TimeStampedTouit<TwitterNetwork>> buffer = new CopyOnWriteArrayList<TimeStampedTouit<TwitterNetwork>>();
    public final AtomicBoolean started = new AtomicBoolean();

    @Override
    public boolean setSearchTerm(String term, boolean detectUserOrHashtag) {
        boolean disp = super.setSearchTerm(term, detectUserOrHashtag);
        if (disp) {
            if (streamHandler != null) {
                // The old filter is removed before a new one is made for the new term.
                if (searchListener != null)
                    streamHandler.removeFilter(searchListener);
                searchListener = new SearchFilter(this, mTerm, detectUserOrHashtag);
            }
        }
        return disp;
    }

    @Override
    public final TimeStampedTouit<TwitterNetwork> fetchTouit(Account<TwitterNetwork> account, int flavor) {
        return null;
    }

    @Override
    public final Boolean offerTouit(TimeStampedTouit<TwitterNetwork> touit) {
        // CopyOnWriteArrayList.add returns true. Once the buffer passes 1000 entries, the oldest
        // is dropped and TRUE is returned, so the 1001st touit evicts the first. Below that limit,
        // the touit is also offered to the delegate, or FALSE is returned when there is none.
        if (buffer.add(touit) && buffer.size() > 1000) {
            buffer.remove(0);
            return Boolean.TRUE;
        } else if (delegate != null)
            return delegate.offerTouit(touit);

        return Boolean.FALSE;
    }

    @Override
    public void onLoadFromScratch() {
        super.onLoadFromScratch();
        buffer.clear();
    }

    @Override
    public void onLoadNewer() {
        super.onLoadNewer();
        loadingNewer = true;
    }

    @Override
    public void loadPages(LoadedTouits.Builder params) throws Exception {
        LoadedTouitsInMemory.Builder inMemoryParams = TouitListThreadedPagedInMemory.getInMemoryBuilder(params);
        inMemoryParams.filterEnabled = true;

        CopyOnWriteArrayList<TimeStampedTouit<TwitterNetwork>> cached;
        synchronized (buffer) {
            inMemoryParams.addTouits(buffer);
            // The copy is taken under the same lock as the clear, so the touits can be put back if
            // the load fails.
            cached = (CopyOnWriteArrayList<TimeStampedTouit<TwitterNetwork>>) buffer.clone();
            buffer.clear();
        }

        try {
            // After onLoadNewer, only the buffered stream touits are loaded. Otherwise the base
            // search runs too.
            if (!loadingNewer)
                super.loadPages(params);
        } catch (Exception e) {
            synchronized (buffer) {
                // restore items to buffer if the update failed
                buffer.addAll(cached);
            }
            throw e;
        } finally {
            // Runs on both success and failure, so the flag never lasts past one load.
            cached.clear();
            loadingNewer = false;
        }
    }

    @Override
    public final void onLoadProgress(int code) {
    }

    @Override
    public final void onStreamClosed(Account<TwitterNetwork> account) {
    }

    @Override
    public final void onStreamError(Account<TwitterNetwork> account, int flavor) {
    }

    @Override
    public final void onStreamEvent(Account<TwitterNetwork> account, int flavor, boolean isPriority) {
    }
}
