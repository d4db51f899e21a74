/*
 * Outbox item that reports a Twitter user as spam by screen name, then blocks that user through
 * the same client. Its afterRun deletes every stored touit by that author. The screen name is
 * passed to the base class as the item's text, which is what the log lines print.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.HttpException;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterClient.EndpointKind;

public class OutemTwitterMarkSpam extends Outem<TwitterAccount> {

	final UserTwitter spamUser;

	protected OutemTwitterMarkSpam(int queueGroup, TwitterAccount account, String screenName) {
		super(queueGroup, account, screenName);
		// Only the screen name is set, and both the spam report and the block identify the user by
		// it.
		spamUser = new UserTwitter(screenName, null, null);
	}

	@Override
	protected final void execute() throws HttpException, TwitterException {
		PlumeLog.logVerbose(OutemTwitterMarkSpam.class, "Mark "+text+" as spam using "+account);

		TwitterClient client = account.getClient();
		HttpBodyParameters parameters = new HttpBodyUrlEncoded(1);
		parameters.add("screen_name", spamUser.getScreenName());
		TwitterClient.execute(client.buildPostRequest("users/report_spam", EndpointKind.apiKind, parameters, TwitterClient.userFullParser));
		account.getClient().setBlock(spamUser, true);

		PlumeLog.logError(OutemTwitterMarkSpam.class, "Marked as spam using " + text);
	}

	@Override
	protected final void afterRun() {
		TouitDatabase.getInstance().deleteTouitsByAuthor(spamUser);
		super.afterRun();
	}

	@Override
	public final int getRetryLimit() {
		// Returns the string resource of the spam error toast.
		return R.string.toast_spamerror;
	}
}
