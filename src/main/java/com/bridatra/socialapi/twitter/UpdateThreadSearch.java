/*
 * Runs a Twitter search for a fixed term as an update pass. It fetches one page of recent results
 * through the account's twitter4j client. Each result is wrapped as a TouitTweet and handed to the
 * updater as a normal touit.
 */
package com.bridatra.socialapi.twitter;

import android.content.ContextWrapper;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitType;
import com.bridatra.socialapi.TouitUpdater;

import java.net.SocketTimeoutException;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Tweet;
import twitter4j.TwitterException;

public class UpdateThreadSearch extends UpdateThreadTwitter {

	private final String mTerm;

	public UpdateThreadSearch( ContextWrapper context, TwitterAccount ta, TouitUpdater updater, String term ) {
		super( context, ta, updater );
		mTerm = term;
	}

	@Override
	protected void runUpdate() throws SocketTimeoutException {

		List<Tweet> res;
		try {

			Query query = new Query(mTerm);
			// Only page 1 with up to 50 results is requested, so one update adds at most 50
			// touits.
			query.setRpp(50);
			query.setPage(1);
			query.resultType("recent");

			QueryResult twitterResult = ((TwitterAccount) ta).getTwitterClient().search(query);
			res = twitterResult.getTweets();

			for (int i = 0; i < res.size(); i++) {
				TouitTweet t = new TouitTweet(res.get(i), (TwitterAccount) ta);
				addedNewTouit(t, TouitType.TOUIT_NORMAL, false, false);
			}

		} catch (TwitterException e) {
			// Twitter errors are mapped by checkError and reported to the updater instead of being
			// thrown.
			onUpdateExceptionOccured(checkError(e));
		}
	}

	@Override
	public TouitType getMainType() {
		return TouitType.TOUIT_NORMAL;
	}

	@Override
	protected TimeStampedTouit getTouit(List<?> res, int i) {
		// Assumes res holds twitter4j Tweet objects; other element types fail with
		// ClassCastException.
		return new TouitTweet(((List<Tweet>)res).get(i), (TwitterAccount) ta);
	}
}
