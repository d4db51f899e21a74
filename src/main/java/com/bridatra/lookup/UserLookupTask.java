package com.bridatra.lookup;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.AccountRegistry;
import com.bridatra.touiteur.log.PlumeLog;

/**
 * Looks up a Twitter user by screen name with the default Twitter account and tells the listener
 * whether the user exists. Any failure of the lookup counts as not found.
 */
public class UserLookupTask extends AsyncTask<String, Void, User<?>> {

	/**
	 * Called on the main thread. user is null whenever exists is false.
	 */
	public interface LookupListener {
		void onUserLookup(User user, boolean exists);
	}

	private final LookupListener listener;

	public UserLookupTask(LookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected User<?> doInBackground(String... screenNames) {
		// Only the first screen name is looked up. Passing none counts as not found.
		if (screenNames == null || screenNames.length == 0)
			return null;
		// The name is trimmed before the "@" is cut, so " @name " gives "name".
		String screenName = screenNames[0] == null ? null : screenNames[0].trim();
		// "@name" and "name" name the same user
		if (screenName != null && screenName.startsWith("@"))
			screenName = screenName.substring(1);
		if (TextUtils.isEmpty(screenName))
			return null;

		// Without a Twitter account there is no client to ask, so the user counts as not found.
		TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		if (account == null)
			return null;

		try {
			return account.getClient().showUser(new UserTwitter(screenName, null, null));
		} catch (Exception e) {
			PlumeLog.logDebug(UserLookupTask.class, "lookup of "+screenName+" failed", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(User<?> user) {
		if (listener != null)
			listener.onUserLookup(user, user != null);
	}
}
