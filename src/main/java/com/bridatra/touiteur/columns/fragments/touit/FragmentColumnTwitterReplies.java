/*
 * Shows the replies to one tweet. It checks the column's tweet id, picks the column's account or
 * the default Twitter account, and builds a replies list. There is no setupTouitList override, so
 * the base setup runs unchanged.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListTweetReplies;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterReplies;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public class FragmentColumnTwitterReplies extends FragmentTouitColumnVolatile {

	@Override
	TouitListThreaded createTouitList() {
		return createReplyList();
	}

	@Override
	protected TouitListManager<TouitListTweetReplies, TwitterNetwork> createListManager(ExtendedListView view, boolean scrollToNewTouit) {
		return new TouitListManager<TouitListTweetReplies, TwitterNetwork>(getActivitySender(), view, true, scrollToNewTouit);
	}

	TouitListTweetReplies createReplyList() {
		final TweetId id = ((ColumnRestorableTwitterReplies) getColumnData()).getTweetId();
		// An invalid id is rejected with a NullPointerException that includes the id. A null id
		// fails on this call as well.
		if (id.isInvalid())
			throw new NullPointerException("bad reply id"+id);
		TwitterAccount account = (TwitterAccount) ((ColumnRestorableTwitterReplies) getColumnData()).getAccount();
		if (account == null)
			account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		// Same account fallback and failure as the conversation column.
		if (account == null) {
			TouiteurLog.w(FragmentColumnTwitterReplies.class, "empty default twitter account");
			throw new NullPointerException("empty account");
		}
		return new TouitListTweetReplies(account, id, TouitListThreaded.WaitToDisplay.LOADING);
	}
}
