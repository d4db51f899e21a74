/*
 * Fragment for a column of replies to one tweet, whose ID is read from the column's "convid"
 * value. It builds a TouitListTweetReplies with the column's account or, failing that, the default
 * Twitter account. It fails fast when the ID is invalid or no account exists.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListTweetReplies;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.TouiteurActivity;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterReplies;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

/**
 * Column fragment showing the replies to a tweet
 */
public class TweetRepliesColumnFragment extends AbstractTouitFragment {

    @Override
    protected final TouitListManager<TouitListTweetReplies, TwitterNetwork> createTouitController(ExtendedListView listView, boolean enableRestorePosition) {
        return new TouitListManager<>((TouiteurActivity) getActivity(), listView, true, enableRestorePosition);
    }

    @Override
    final TouitListThreaded createTouitList() {
        final TweetId replyId = TweetId.fromId(((ColumnRestorableTwitterReplies)getColumn()).getLong("convid"));
        // An invalid ID is rejected before any account lookup, and the exception message includes
        // that ID.
        if (replyId.isInvalid())
            throw new NullPointerException("bad reply id"+replyId);
        TwitterAccount account = (TwitterAccount) ((ColumnRestorableTwitterReplies)getColumn()).getAccount();
        // Column account first, default Twitter account second; with neither, a warning is logged
        // and NullPointerException thrown.
        if (account == null)
            account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
        if (account == null) {
            PlumeLog.logWarning(TweetRepliesColumnFragment.class, "empty default twitter account");
            throw new NullPointerException("empty account");
        }
        return new TouitListTweetReplies(account, replyId, TouitListThreaded.WaitType.LOADING);
    }

}
