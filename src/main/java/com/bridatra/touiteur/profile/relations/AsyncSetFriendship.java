/*
 * Follows or unfollows one profile user from one account on a background thread, and reports start
 * and finish to the AsyncTaskMonitor. The user is the task's first parameter and is returned on
 * success; any failure yields null.
 */
package com.bridatra.touiteur.profile.relations;

import android.os.AsyncTask;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.TouiteurLog;

public class AsyncSetFriendship extends AsyncTask<User<TwitterNetwork>, Void, User<TwitterNetwork>> {

	public static final String ALREADY_FRIEND = "already_friend";
	public static final String UNFOLLOW_FAILED = "unfollow_failed";
	private final AccountRelationsDialog.AsyncTaskMonitor monitor;
	private final TwitterAccount account;
	/**
	 * true means follow and false means unfollow; isFriend exposes it.
	 */
	private final boolean setFriendship;

	public AsyncSetFriendship(AccountRelationsDialog.AsyncTaskMonitor monitor, TwitterAccount account, boolean setFriendship) {
		this.monitor = monitor;
		this.account = account;
		this.setFriendship = setFriendship;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (monitor!=null) {
			monitor.onAsyncStarting(this);
		}
	}

	@Override
	protected User<TwitterNetwork> doInBackground(final User<TwitterNetwork> ... userProfile) {
		try {
			// The requested state is sent as given, without checking the current relation first.
			account.getClient().setFriendship(userProfile[0], setFriendship);
			// Logged only after the call returns without an exception.
			TouiteurLog.d(AsyncSetFriendship.class, account + " is "+(setFriendship ? "now":"not")+" following "+userProfile[0]);
			account.setCanShowRateLimit();
			return userProfile[0];
		} catch (TwitterException e) {
			// TwitterException details go to the monitor from the worker thread. A TopheException
			// is dropped without logging, so the monitor only learns of it through the null result
			// in onAsyncDone.
			if (monitor != null) {
				monitor.handleTwitterError(e.getTwitterError(), this);
			}
		} catch (TopheException e) {

		}
		return null;
	}

	@Override
	protected void onPostExecute(User<TwitterNetwork> result) {
		super.onPostExecute(result);
		if (monitor != null) {
			monitor.onAsyncDone(result, this);
		}
	}

	public TwitterAccount getAccount() {
		return account;
	}

	public boolean isFriend() {
		return setFriendship;
	}
}
