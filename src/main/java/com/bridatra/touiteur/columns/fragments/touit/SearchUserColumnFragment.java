/*
 * Fragment for a Twitter user search column, taking the searched name from the column's "user"
 * string. It sets that term on a TouitListSearchUser built with the default Twitter account,
 * re-applies it when the column data changes, and marks the title for update only when the term
 * differs. A finished load with no content shows a no-results toast.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.touiteur.AccountRegistry;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListSearchUser;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchUser;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Column fragment showing the results of a Twitter user search
 */
public final class SearchUserColumnFragment extends AbstractTouitFragment {

    @Override
    protected void initTouitList(TouitListThreaded t) {
        TouitListSearchUser touitList = (TouitListSearchUser) t;
        super.initTouitList(touitList);
        // The retweet flag is always false here, unlike the text search, which follows the
        // SearchRetweets preference.
        touitList.setSearchTerm(((ColumnRestorableTwitterSearchUser)getColumn()).getString2("user"), false);
    }

    @Override
    public void onColumnDataChanged(ColumnData columnData) {
        super.onColumnDataChanged((ColumnRestorableTwitterSearchUser) columnData);
        if (touitHolder != null && touitHolder.touitList != null) {
            final TouitListSearchUser touitList = (TouitListSearchUser) touitHolder.touitList;
            // setSearchTerm reports whether the term changed, and only then is the title marked
            // for update; nothing happens before the holder and its list exist.
            boolean titleUpdate = touitList.setSearchTerm(((ColumnRestorableTwitterSearchUser) getColumn()).getString2("user"), false);
            if (titleUpdate)
                markTitleForUpdate();
        }
    }

    @Override
    protected TouitListManager<TouitListSearchUser, TwitterNetwork> createTouitController(ExtendedListView listView, boolean enableRestorePosition) {
        return new TouitListManager<>((TouiteurActivity) getActivity(), listView, false, enableRestorePosition);
    }

    @Override
    public void onLoadStatus(TouitListThreaded touitList, TouitListThreaded.ProgressHandler.ProgressState status) {
        // Same no-results rule as the text search: a finished load with no content touits, while
        // attached, shows a toast, and super is called in every case.
        if (status == TouitListThreaded.ProgressHandler.ProgressState.LOAD_FINISHED && touitList != null && !touitList.isStillLoading()
                && !touitList.getLoadedTouits().hasContentTouits()
                && getActivity() != null) {
            ToastUtils.showShortToast(getActivity(), R.string.search_noresults);
        }
        super.onLoadStatus(touitList, status);
    }

    @Override
    protected String getLoadingMessage() {
        return ((ColumnRestorableTwitterSearchUser)getColumn()).getTitle();
    }

    @Override
    TouitListThreaded createTouitList() {
           // Uses the default Twitter account and starts in LOADING wait mode.
           return new TouitListSearchUser(AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class), TouitListThreaded.WaitType.LOADING);
    }
}
