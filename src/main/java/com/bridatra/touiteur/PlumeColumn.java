package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.columns.ColumnData;
import com.bridatra.touiteur.columns.ColumnRestorableFacebookComments;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.columns.ColumnRestorableTouit;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterConversation;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterReplies;
import com.bridatra.touiteur.columns.ColumnRestorableTwitterSearchText;
import com.bridatra.touiteur.columns.fragments.touit.FragmentTouitColumn;

/**
 * Shows one column on its own, outside the columns of the main screen: a search, a list, the
 * replies or conversation of a touit.
 */
public class PlumeColumn extends TouiteurActivity {

	private static final String EXTRA_COLUMN = "column";

	public FragmentTouitColumn columnFragment;

	public static Intent createIntent(ColumnRestorableTouit<?, ?> column) {
		Intent intent = new Intent(Touiteur.appContext, PlumeColumn.class);
		intent.putExtra(EXTRA_COLUMN, column);
		return intent;
	}

	/**
	 * Opens the search column of the text of search.
	 */
	public static void doTweetSearch(Context context, SearchInfo search) {
		// A context that is not an activity, such as the application one, can only start an
		// activity with FLAG_ACTIVITY_NEW_TASK.
		context.startActivity(createIntent(new ColumnRestorableTwitterSearchText(search)).addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * A link to a list names its owner and its name, not the id that loads it: this opens the
	 * profile of the owner, where its lists are.
	 */
	public static Intent getIntentList(UserTwitter owner, String listName) {
		// The intent is built on the application context, so it always gets
		// FLAG_ACTIVITY_NEW_TASK.
		return ProfileTwitter.intentForUser(Touiteur.appContext, owner).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/**
	 * Opens the column of the replies to the tweet (of the comments of a Facebook post), read by the
	 * account that received it.
	 */
	public static void showReplies(Activity activity, TimeStampedTouit<?> touit) {
		if (touit instanceof TouitFacebook) {
			try {
				// The receiver account is cast to FacebookAccount and the id to FacebookId; other
				// types throw ClassCastException.
				activity.startActivity(createIntent(new ColumnRestorableFacebookComments((FacebookAccount) AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount()), (FacebookId) touit.getId())));
			} catch (ColumnData.ColumnException e) {
				PlumeLog.logWarning(PlumeColumn.class, "no comments column for " + touit, e);
			}
			// Keeps a Facebook post off the Twitter path below, whose TweetId cast would fail.
			return;
		}
		activity.startActivity(createIntent(new ColumnRestorableTwitterReplies(receiver(touit), (TweetId) touit.getId())));
	}

	/**
	 * Opens the column of the conversation the tweet belongs to.
	 */
	public static void showConversation(Activity activity, TouitTweet tweet) {
		activity.startActivity(createIntent(new ColumnRestorableTwitterConversation(receiver(tweet), tweet.getId())));
	}

	private static TwitterAccount receiver(TimeStampedTouit<?> touit) {
		Account<?> account = AccountRegistry.getInstance().getAccountByUser(touit.getReceiverAccount());
		// Falls back to the default Twitter account when the receiver is not a registered Twitter
		// account; that default can still be null.
		return account instanceof TwitterAccount ? (TwitterAccount) account : AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate may already have finished the activity; then no fragment is made.
		if (isFinishing())
			return;
		if (savedInstanceState == null) {
			// Expects the extra put by createIntent; without it column is null here.
			ColumnRestorableTouit<?, ?> column = getIntent().getParcelableExtra(EXTRA_COLUMN);
			columnFragment = (FragmentTouitColumn) column.createAttachedFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, columnFragment).commit();
		} else {
			// After a recreation the fragment manager has brought the fragment back, so it is
			// looked up rather than added a second time.
			columnFragment = (FragmentTouitColumn) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}
}
