/*
 * A variant of AsyncSetBlock that sets whether one account hides the profile user's retweets. It
 * reuses the parent's fields, monitor callbacks and result handling, and replaces only the
 * background call.
 */
package com.bridatra.touiteur.profile.relations;

import co.tophe.TopheException;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.log.TouiteurLog;

public class AsyncSetBlockRT extends AsyncSetBlock {

	public AsyncSetBlockRT(AccountRelationsDialog.AsyncTaskMonitor monitor, TwitterAccount account, boolean blockingState) {
		super(monitor, account, blockingState);
	}

	@Override
	protected User<TwitterNetwork> doInBackground(User<TwitterNetwork> ... screenNames) {
		try {
			// Here blocking is the retweet-blocking state. Unlike the parent, no TouitDatabase
			// rows are deleted.
			account.getClient().setBlockUserRT(screenNames[0], blocking);
			account.setCanShowRateLimit();
			return screenNames[0];
		} catch (TwitterException e) {
			if (e.isTemporaryFailure()) {
				TouiteurLog.w(AsyncSetBlockRT.class, "block rt error "+e.getMessage());
			} else {
				TouiteurLog.e(AsyncSetBlockRT.class, "block rt error", e);
			}
			if (monitor != null) {
				// As in the parent, the monitor hears about a TwitterException on the worker
				// thread, while a TopheException is only logged.
				monitor.handleTwitterError(e.getTwitterError(), this);
			}
		} catch (TopheException e) {
			if (e.isTemporaryFailure()) {
				TouiteurLog.w(AsyncSetBlockRT.class, "block rt error "+e.getMessage());
			} else {
				TouiteurLog.e(AsyncSetBlockRT.class, "block rt error", e);
			}
		}
		return null;
	}
}
