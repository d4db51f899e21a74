/*
 * Shows the conversation around one tweet. It creates a conversation list from the column's tweet
 * id and account, falling back to the default Twitter account, and attaches the touit database as
 * a source during setup.
 */
package com.bridatra.touiteur.columns.fragments.touit;

import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.twitter.TouitListTweetConv;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterConversation;
import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.touits.TouitListManager;
import com.bridatra.widgets.scroll.ExtendedListView;

public class FragmentColumnTwitterConversation extends FragmentTouitColumnVolatile {

	@Override
	protected void setupTouitList(TouitListThreaded touitList) {
		setupTouitList((TouitListTweetConv) touitList);
	}

	@Override
	TouitListThreaded createTouitList() {
		return createConversationList();
	}

	protected void setupTouitList(TouitListTweetConv touitList) {
		super.setupTouitList(touitList);
		// The database source is attached after the base setup, on the typed list.
		touitList.setDbSource(TouitDatabase.getInstance());
	}

	@Override
	protected TouitListManager<TouitListTweetConv, TwitterNetwork> createListManager(ExtendedListView view, boolean scrollToNewTouit) {
		// Passes true as the third argument, where the search columns pass false.
		return new TouitListManager<TouitListTweetConv, TwitterNetwork>(getActivitySender(), view, true, scrollToNewTouit);
	}

	TouitListTweetConv createConversationList() {
		final TweetId id = ((ColumnRestorableTwitterConversation) getColumnData()).getTweetId();
		TwitterAccount account = (TwitterAccount) ((ColumnRestorableTwitterConversation) getColumnData()).getAccount();
		// A column with no account of its own uses the default Twitter account.
		if (account == null)
			account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		if (account == null) {
			TouiteurLog.w(FragmentColumnTwitterConversation.class, "empty default twitter account");
			// With no account at all, the failure is logged and then thrown as a
			// NullPointerException, so the list is never built with a null account.
			throw new NullPointerException("empty account");
		}
		return new TouitListTweetConv(account, id, TouitListThreaded.WaitToDisplay.LOADING);
	}
}
