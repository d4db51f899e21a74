/*
 * Fragment for a column of one Twitter user's tweets, the user being named by the column's "user"
 * screen name and resolved through PeerCache. The fragment serves as the list's account provider,
 * answering with the column's account. When a load finishes with no content touits it shows the
 * protected-profile notice, at most once between calls to loadNewer.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.AccountProvider2;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitListUserTweets;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.PeerCache;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.ToastUtils;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterUserTimeline;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Column fragment showing the tweets of a Twitter user
 */
public final class UserTimelineColumnFragment extends AbstractTouitFragment implements AccountProvider2 {

    /**
     * True while the next empty result may show the notice; cleared once shown and re-armed by
     * loadNewer.
     */
    private boolean protectedNoticePending = true;

    @Override
    protected void initTouitList(TouitListThreaded t) {
        super.initTouitList((TouitListUserTweets) t);
    }

    @Override
    public void onColumnDataChanged(ColumnData columnData) {
        super.onColumnDataChanged((ColumnRestorableTwitterUserTimeline) columnData);
        if (touitHolder != null && touitHolder.touitList != null) {
            // The title is marked for update on every data change once the list exists, without
            // comparing the old and new user.
            markTitleForUpdate();
        }
    }

    @Override
    protected TouitListManager<TouitListUserTweets, TwitterNetwork> createTouitController(ExtendedListView listView, boolean enableRestorePosition) {
        return new TouitListManager<>((TouiteurActivity) getActivity(), listView, false, enableRestorePosition);
    }

    @Override
    protected boolean loadNewer(boolean delayed) {
        // Re-arms the notice so an empty result from this new load can be reported once.
        protectedNoticePending = true;
        return super.loadNewer(delayed);
    }

    @Override
    public void onLoadStatus(TouitListThreaded touitList, TouitListThreaded.ProgressHandler.ProgressState status) {
        if (status == TouitListThreaded.ProgressHandler.ProgressState.LOAD_FINISHED && touitList != null && !touitList.isStillLoading()
                && !touitList.getLoadedTouits().hasContentTouits()
                && getActivity() != null) {
            // Without this flag, each finished empty load would toast again; here only the first
            // after loadNewer does.
            if (protectedNoticePending) {
                protectedNoticePending = false;
                // The toast is posted to the fragment's view and runs later from its message
                // queue, not inline in this callback.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShortToast(getActivity(), R.string.column_user_profile_protected_msg);
                    }
                });
            }
        }
        super.onLoadStatus(touitList, status);
    }

    @Override
    protected String getLoadingMessage() {
        return ((ColumnRestorableTwitterUserTimeline) getColumn()).getTitle();
    }

    @Override
    TouitListThreaded createTouitList() {
        final String userSn = ((ColumnRestorableTwitterUserTimeline) getColumn()).getString2("user");
        // Looks up the user by screen name with the current time, passing null for the two other
        // lookup arguments.
        User<TwitterNetwork> user = PeerCache.getInstance().getTwitterUser(userSn, null, null, System.currentTimeMillis(), false);
        // DELIVER wait type, unlike the LOADING used by the search fragments; setting this
        // fragment as account provider makes getDefaultAccount supply the column's account.
        TouitListUserTweets touitList = new TouitListUserTweets(user, TouitListThreaded.WaitType.DELIVER);
        touitList.setAccountProvider(this);
        return touitList;
    }

    @Override
    public Account getDefaultAccount() {
        return (TwitterAccount) ((ColumnRestorableTwitterUserTimeline) getColumn()).getAccount();
    }
}
