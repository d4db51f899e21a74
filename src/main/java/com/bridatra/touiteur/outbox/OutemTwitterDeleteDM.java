/*
 * Outbox item that deletes one Twitter direct message by id, using a request whose result loader
 * yields the HTTP status code. A 204 reply counts as deleted, and so does a 404 found on the
 * Volley error wrapped in the HttpException; both then load the message from TouitDatabase. Any
 * other failure is rethrown. afterRun marks the id gone locally.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.HttpException;
import co.tophe.HttpUriParameters;
import co.tophe.UriParams;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterClient.EndpointKind;

public class OutemTwitterDeleteDM extends Outem<TwitterAccount> {
	public final TweetId tweetId;
	private TouitTweet deletedTouit;

	protected OutemTwitterDeleteDM(int queueGroup, TwitterAccount account, TweetId statusId) {
		super(queueGroup, account, null);
		this.tweetId = statusId;
	}

	@Override
	protected final void execute() throws HttpException, TwitterException {
		PlumeLog.logDebug(OutemTwitterDeleteDM.class, "Destroying DM " + tweetId);

		this.deletedTouit = null;

		// Stays -1 unless a 204 result or an error status code is seen, and -1 skips the database
		// lookup.
		Integer status = -1;
		try {
			TwitterClient client = account.getClient();
			String resource = "direct_messages/events/destroy";
			HttpUriParameters queryParams = new UriParams();
			queryParams.add("id", tweetId.getString());

			Integer result = TwitterClient.execute(client.buildApiRequest(true, false, resource, EndpointKind.apiKind, queryParams, client.resultCodeLoader));
			if (result != null && result == 204) {
				status = result;
			}
		} catch (HttpException e) {
			Throwable cause = e.getCause();
			com.android.volley.VolleyError volleyError = null;
			// Only a VolleyError with a network response supplies a status. Otherwise status stays
			// -1 and the exception is rethrown.
			if (cause != null && cause instanceof com.android.volley.VolleyError) {
				volleyError = (com.android.volley.VolleyError) cause;
				if (volleyError != null && volleyError.networkResponse != null) {
					status = volleyError.networkResponse.statusCode;
				}
			}
			// a 404 means the message is already gone
			if (status != 404) {
				throw e;
			}
		}

		if (status == 204 || status == 404) {
			this.deletedTouit = TouitDatabase.getInstance().getMessageById(tweetId);
		}
	}

	@Override
	protected final void afterRun() {
		TouitDatabase.getInstance().markGone(tweetId);
		super.afterRun();
	}
}
