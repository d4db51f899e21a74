/*
 * Outbox item that deletes one tweet by posting to statuses/destroy, with the tweet id both in the
 * path and in the body, and keeps the returned tweet. A 404 carried by a Volley ServerError is
 * taken as already deleted and marks the item successful; other errors propagate. afterRun marks
 * the id gone locally. Equality compares tweet ids only, so two deletions of the same tweet are
 * equal.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.HttpException;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterClient.EndpointKind;

import java.net.HttpURLConnection;

public class OutemTwitterDeleteStatus extends Outem<TwitterAccount> {
	public final TweetId tweetId;
	private TouitTweet deletedTouit;

	protected OutemTwitterDeleteStatus(int queueGroup, TwitterAccount account, TweetId statusId) {
		super(queueGroup, account, null);
		this.tweetId = statusId;
	}

	@Override
	protected final void execute() throws HttpException, TwitterException {
		PlumeLog.logDebug(OutemTwitterDeleteStatus.class, "Destroying Tweet " + tweetId);

		try {
			TwitterClient client = account.getClient();
			HttpBodyParameters parameters = new HttpBodyUrlEncoded(2);
			parameters.add("id", tweetId.getString());
			// trim_user false asks for the full author object in the returned tweet.
			parameters.add("trim_user", false);
			final TouitTweet deletedTouit = TwitterClient.execute(client.buildPostRequest("statuses/destroy/" + tweetId.getString(), EndpointKind.apiKind, parameters, client.tweetLoader));
			this.deletedTouit = deletedTouit;
		} catch (Exception e) {
			// a 404 means the tweet is already gone
			if (e.getCause() instanceof com.android.volley.ServerError
					&& ((com.android.volley.ServerError)e.getCause()).networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				// Sets success itself and returns without throwing, since the tweet no longer
				// exists on the server.
				success = true;
				return;
			}
			throw e;
		}
	}

	@Override
	protected final void afterRun() {
		TouitDatabase.getInstance().markGone(tweetId);
		super.afterRun();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OutemTwitterDeleteStatus))
			return false;

		return tweetId.equals(((OutemTwitterDeleteStatus) o).tweetId);
	}
}
