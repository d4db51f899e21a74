/*
 * Fragment for a Twitter text search column, whose term comes from the column's "term" string and
 * whose retweet inclusion follows the SearchRetweets preference. When the touit list is the
 * streaming variant, the fragment becomes its delegate, adds its search filter and starts its
 * stream handler on creation, and schedules removal of the filter on destruction. A started flag
 * on the list pairs these two steps. Streamed touits reach offerTouit and are added on the UI
 * thread. Saved searches, whose searchid is not -1, get their own position IDs and restore scroll
 * position; other searches do not.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.preferences.FontScale;

import android.os.Bundle;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.stream.StreamListener;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.stream.twitter.SearchFilterRemover;
import com.bridatra.socialapi.stream.twitter.TouitListSearchTextStream;
import com.bridatra.socialapi.twitter.TouitListSearchText;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.ColumnID;
import com.bridatra.touiteur.ColumnIDSearch;
import com.bridatra.touiteur.ColumnPositionStore;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.UserPreferences;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Column fragment showing the results of a Twitter text search
 */
public final class SearchTextColumnFragment extends FragmentTouitColumn implements StreamTouitHandler<TwitterNetwork> {

    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            refreshColumn();
        }
    };

    @Override
    protected void initTouitList(TouitListThreaded t) {
        // The cast holds for lists made by createTouitList, which always builds a
        // TouitListSearchText.
        TouitListSearchText touitList = (TouitListSearchText) t;
        super.initTouitList(touitList);

        // Only the streaming subclass gets this fragment as its delegate; a plain search list
        // loads without one.
        if (t instanceof TouitListSearchTextStream) {
            ((TouitListSearchTextStream)t).delegate = this;
        }
        FontScale<UserPreferences> pref = UserPreferences.getInstance();
        boolean withRetweets = pref.isEnabled(UserPreferences.SearchRetweets);
        // The term is read from the column each time, and a null term is passed through unchanged.
        touitList.setSearchTerm(((ColumnRestorableTwitterSearchText)getColumn()).getString2("term"), withRetweets);
    }

    @Override
    public void onColumnDataChanged(ColumnData columnData) {
        super.onColumnDataChanged((ColumnRestorableTwitterSearchText) columnData);
        // Old scroll positions belong to the previous term, so they are dropped before the list is
        // re-pointed.
        clearRestorePositions();
        if (touitHolder != null && touitHolder.touitList != null) {
            final FontScale<UserPreferences> pref = UserPreferences.getInstance();
            final boolean withRetweets = pref.isEnabled(UserPreferences.SearchRetweets);
            // setSearchTerm reports whether the term actually differs, and only then is the title
            // refreshed; the views are refreshed in every case.
            final boolean termChanged = ((TouitListSearchText) touitHolder.touitList).setSearchTerm(((ColumnRestorableTwitterSearchText) getColumn()).getString2("term"), withRetweets);
            if (termChanged) {
                markTitleForUpdate();
            }
        }
        refreshColumnViews(true);
    }

    @Override
    protected TouitListManager<TouitListSearchText, TwitterNetwork> createTouitController(ExtendedListView listView, boolean enableRestorePosition) {
        return new TouitListManager<>((TouiteurActivity) getActivity(), listView, false, enableRestorePosition);
    }

    @Override
    public boolean usesRestorePosition() {
        // Only saved searches, whose column carries a real searchid, keep scroll positions; -1
        // marks an unsaved search.
        return ((ColumnRestorableTwitterSearchText) getColumn()).getInt("searchid") != -1;
    }

    @Override
    protected ColumnID[] getColumnIds() {
        // Three cases, most specific first: searchid 7 with term "x" gives ColumnIDSearch(7, "x"),
        // searchid -1 with term "x" gives ColumnIDSearch(-1, "x"), and no term gives the generic
        // SEARCH kind.
        if (((ColumnRestorableTwitterSearchText)getColumn()).getInt("searchid")!=-1) {
            return new ColumnID[] { new ColumnIDSearch(((ColumnRestorableTwitterSearchText)getColumn()).getInt("searchid"), ((ColumnRestorableTwitterSearchText)getColumn()).getString2("term")) };
        }
        if (((ColumnRestorableTwitterSearchText)getColumn()).getString2("term") != null) {
            return new ColumnID[] { new ColumnIDSearch(-1, ((ColumnRestorableTwitterSearchText)getColumn()).getString2("term")) };
        }

        return new ColumnID[] {new ColumnID(ColumnPositionStore.ColumnKind.SEARCH)};
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TouitListSearchText touitList = (TouitListSearchText) touitHolder.touitList;
        if (touitList instanceof TouitListSearchTextStream) {
            // getAndSet(true) lets only the call that flips the flag add the search filter, so
            // repeated calls do not add it twice; the handler is started only if not already
            // running.
            if (!((TouitListSearchTextStream)touitList).started.getAndSet(true)) { // started
                if (((TouitListSearchTextStream) touitList).streamHandler != null) {
                    ((TouitListSearchTextStream) touitList).streamHandler.addFilter(((TouitListSearchTextStream) touitList).searchListener);
                    if (!((TouitListSearchTextStream) touitList).streamHandler.isRunning()) {
                        ((TouitListSearchTextStream) touitList).streamHandler.start();
                    }
                }
            }
            // The column is registered as a stream listener on every call, apart from the started
            // flag; the cast requires the column to implement StreamListener.
            StreamListener<TwitterNetwork> listener = (StreamListener<TwitterNetwork>)getColumn();
            if (((TouitListSearchTextStream) touitList).streamHandler != null)
                ((TouitListSearchTextStream) touitList).streamHandler.addStreamListener(listener);
        }
    }

    @Override
    public void onDestroy() {
        if (touitHolder != null) {
            TouitListSearchText touitList = (TouitListSearchText) touitHolder.touitList;
            if (touitList instanceof TouitListSearchTextStream) {
                // getAndSet(false) pairs with onActivityCreated: only the call that flips the flag
                // back schedules filter removal, so it is scheduled at most once per start.
                if (((TouitListSearchTextStream)touitList).started.getAndSet(false)
                        && ((TouitListSearchTextStream) touitList).streamHandler != null) {
                    // SearchFilterRemover is started here, so stopping the stream runs apart from this
                    // lifecycle call.
                    new SearchFilterRemover((TouitListSearchTextStream) touitList, ((TouitListSearchTextStream) touitList).searchListener).start();
                }
                // Undoes the listener registration from onActivityCreated before super.onDestroy
                // runs.
                StreamListener<TwitterNetwork> listener = (StreamListener<TwitterNetwork>)getColumn();
                if (((TouitListSearchTextStream) touitList).streamHandler != null)
                    ((TouitListSearchTextStream) touitList).streamHandler.removeStreamListener(listener);
            }
        }
        super.onDestroy();
    }

    @Override
    protected boolean isRefreshAllowed() {
        // Manual refresh is turned off for this column.
        return false;
    }

    @Override
    public int getTouitCount() {
        // Counts buffered streamed touits; a non-streaming list or a missing holder gives 0.
        if (touitHolder != null) {
            TouitListSearchText touitList = (TouitListSearchText) touitHolder.touitList;
            if (touitList instanceof TouitListSearchTextStream) {
                return ((TouitListSearchTextStream)touitList).buffer.size();
            }
        }
        return 0;
    }

    @Override
    public Boolean offerTouit(final TimeStampedTouit<TwitterNetwork> touit) {
        // The touit is posted through uiHandler and added on the UI thread later; this method
        // returns null at once without waiting for the add.
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addTouit(touit);
            }
        });
        return null;
    }

    @Override
    public void onStreamClosed(Account<TwitterNetwork> account) {
    }

    @Override
    public void onStreamError(Account<TwitterNetwork> account, int errorCode) {
    }

    @Override
    public void onStreamEvent(Account<TwitterNetwork> account, int event, final boolean add) {
    }

    @Override
    public boolean acceptsTouit(TimeStampedTouit touit) {
        // Every offered touit is accepted.
        return true;
    }

    @Override
    public TimeStampedTouit<TwitterNetwork> fetchTouit(Account<TwitterNetwork> account, int touit_id) {
        // No lookup by ID is done here; the result is always null.
        return null;
    }

    @Override
    public void onLoadStatus(TouitListThreaded touitList, TouitListThreaded.ProgressHandler.ProgressState status) {
        // A finished load with no content touits, while attached to an activity, shows a
        // no-results toast; super is notified in every case.
        if (status == TouitListThreaded.ProgressHandler.ProgressState.LOAD_FINISHED && touitList !=null && !touitList.isStillLoading()
                && !touitList.getLoadedTouits().hasContentTouits()
                && getActivity() != null) {
                ToastUtils.showShortToast(getActivity(), R.string.search_noresults);
        }
        super.onLoadStatus(touitList, status);
    }

    @Override
    public void onLoadProgress(int resId) {

    }

    @Override
    protected String getLoadingMessage() {
        return ((ColumnRestorableTwitterSearchText)getColumn()).getTitle();
    }

    /**
     * Resets the column for a fresh load: unread count to 0, since ID cleared so the next load is
     * not bounded by an earlier result, restore position dropped, and both the touit cache and the
     * list emptied. It returns true in every case.
     */
    protected boolean loadNewerTouitsNow(boolean reload) {
        ((ColumnRestorableTwitterSearchText)getColumn()).setUnreadCount(0);

        ((TouitListSearchText) touitHolder.touitList).setSinceId(null);
        ((ColumnRestorableTwitterSearchText)getColumn()).setRestorePosition(null);
        ((TouitListSearchText) touitHolder.touitList).getLoadedTouits().clearTouitCache();
        ((TouitListSearchText) touitHolder.touitList).clear();

        return true;
    }

    @Override
    TouitListThreaded createTouitList() {
        // Searches use the default Twitter account and the fragment's sort order, and start in
        // LOADING wait mode.
        TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        getColumn();
        return new TouitListSearchText(account, getSortOrder(), TouitListThreaded.WaitType.LOADING);
    }

}
