/*
 * Fragment for a Twitter conversation column identified by the column's "convid" tweet ID. It
 * builds a TouitListTweetConv for that tweet with the column's own account, or the default Twitter
 * account when the column has none. It then gives the list the touit database as a source. Its
 * methods are final, so subclasses cannot change how the list is built or initialized.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListTweetConv;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterConversation;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Column fragment showing a Twitter conversation
 */
public class TweetConversationColumnFragment extends AbstractTouitFragment {

    @Override
    protected final void initTouitList(TouitListThreaded t) {
        // The database source is set only after the base initialization has run.
        super.initTouitList((TouitListTweetConv)t);
        ((TouitListTweetConv)t).setDbSource(TouitDatabase.getInstance());
    }

    @Override
    protected final TouitListManager<TouitListTweetConv, TwitterNetwork> createTouitController(ExtendedListView listView, boolean enableRestorePosition) {
        return new TouitListManager<>((TouiteurActivity) getActivity(), listView, true, enableRestorePosition);
    }

    @Override
    final TouitListThreaded createTouitList() {
        final TweetId tweetId = TweetId.fromId(((ColumnRestorableTwitterConversation)getColumn()).getLong("convid"));
        TwitterAccount account = (TwitterAccount) ((ColumnRestorableTwitterConversation)getColumn()).getAccount();
        // Falls back to the default account; if neither exists a warning is logged and creation
        // fails with NullPointerException, so the column cannot be built without a Twitter
        // account.
        if (account == null)
            account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (account == null) {
            PlumeLog.logWarning(TweetConversationColumnFragment.class, "empty default twitter account");
            throw new NullPointerException("empty account");
        }
        return new TouitListTweetConv(account, tweetId, TouitListThreaded.WaitType.LOADING);
    }
}
