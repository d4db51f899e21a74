package com.bridatra.touiteur;

import androidx.fragment.app.DialogFragment;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TouitId;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.touits.ViewTouitSettings;

/**
 * An activity of the app showing touits: it holds the display settings of the touits and opens
 * the composer.
 */
public abstract class TouiteurActivity extends BaseTouiteurActivity implements LoadingActivity, TweetActionHost, TwitterUrlLauncher {

	private ViewTouitSettings touitSettings;

	/**
	 * The display settings of the touits in this activity, made on first use.
	 */
	public ViewTouitSettings getTouitSettings() {
		if (touitSettings == null)
			touitSettings = new ViewTouitSettings(this);
		return touitSettings;
	}

	/**
	 * @return whether a fragment transaction can be committed now, false once the state is saved
	 */
	public boolean canDoFragmentTransaction() {
		// Once the state is saved, committing a fragment transaction throws IllegalStateException.
		return !isFinishing() && !getSupportFragmentManager().isStateSaved();
	}

	/**
	 * Opens the composer for a new touit.
	 * @param account the account to send with, null for the saved selection
	 * @param text the starting text, or null
	 * @param replyTo the touit replied to, or null
	 * @param quote the URL of a quoted tweet, or null
	 */
	public void startTouit(Account<?> account, String text, TouitId<?> replyTo, String quote) {
		FragmentNewTweet.saveAccountDraft(account);
		FragmentNewTweet composer = new FragmentNewTweet();
		if (replyTo != null)
			composer.setReplyTouit(replyTo);
		composer.setComposerText(text);
		if (quote != null)
			composer.setQuotedInfo(quote);
		composer.show(getSupportFragmentManager(), "newTweet");
	}

	/**
	 * Opens the direct messages with the peer, or the choice of a peer when it is null.
	 */
	public void startDirectMessage(TwitterAccount account, User<TwitterNetwork> peer) {
		startActivity(MessageActivity.createIntentNoReset(account, peer));
	}

	public final void startEmptyDirectMessage() {
		// Null account and peer open the choice of a peer.
		startDirectMessage(null, null);
	}

	/**
	 * The tweet actions (retweet, favorite, quote) run their dialogs and start their screens
	 * from this activity.
	 */
	@Override
	public android.app.Activity getActivity2() {
		return this;
	}

	@Override
	public android.app.Activity getActivity() {
		return this;
	}

	/**
	 * Told when a tweet action is done or its dialog cancelled; nothing more to do by default.
	 */
	@Override
	public void finishAction() {
	}

	@Override
	public void launchDone() {
		// Ends the same way as finishAction, so overriding finishAction covers both.
		finishAction();
	}

	/**
	 * Told when a dialog fragment of this activity comes or goes.
	 */
	public void onDialogAttached(DialogFragment dialogFragment) {
	}

	/**
	 * @return true when the refresh item of the options menu has no use here
	 */
	protected boolean hidesRefreshItem() {
		return false;
	}

	private int loadingCount;

	@Override
	public void showProgress() {
		// Calls nest: after show, show, hide the spinner stays visible; only the second hide hides
		// it.
		if (loadingCount++ == 0)
			setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void hideProgress() {
		// The positive check keeps an extra hideProgress from making the count negative, which
		// would leave the next showProgress without a spinner.
		if (loadingCount > 0 && --loadingCount == 0)
			setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void showTwitterError(com.bridatra.http.twitter.TwitterError error, int duration) {
		// An error without a message shows nothing.
		if (error == null || error.errorMessage == null)
			return;
		// A duration of 0 gives a short toast, any other value a long one.
		if (duration == 0)
			ToastUtils.showShortToast(this, error.errorMessage);
		else
			ToastUtils.showLongToast(this, error.errorMessage);
	}
}
