/*
 * Outbox item that favorites or unfavorites one tweet, choosing favorites/create or
 * favorites/destroy from the favorite flag, and stores the returned tweet in touit. Before the
 * request it reads the cached tweet from TouitDatabase, but only to log when it is already a
 * favorite; the request is sent either way. getTargetId lets callers address a fallback id instead
 * of the tweet id that is actually sent.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.HttpException;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterClient.EndpointKind;

public class OutemTwitterFavorite extends Outem<TwitterAccount> {

	public boolean favorite;
	private final TweetId tweetId;
	/**
	 * Optional. When non-null, getTargetId returns it instead of tweetId, but the request still
	 * uses tweetId.
	 */
	private TweetId fallbackId;
	public TouitTweet touit;

	public OutemTwitterFavorite(int queueGroup, TwitterAccount account, TweetId touitId, boolean addFav, TweetId fallbackId) {
		super(queueGroup, account, null);
		this.favorite = addFav;
		this.tweetId = touitId;
		this.fallbackId = fallbackId;
	}

	@Override
	protected final void execute() throws HttpException, TwitterException {
		PlumeLog.logDebug(OutemTwitterFavorite.class, (favorite ? "" : "Remove ")+"Favorite Tweet "+tweetId.id);

		// Read from the local table only; the cached state does not change the requested direction.
		final TimeStampedTouit tmpTouit = TouitDatabase.getInstance().getTouitFromTable(tweetId, false);
		if (tmpTouit!=null && tmpTouit instanceof TouitTweet) {
			final TouitTweet tmpTweet = (TouitTweet) tmpTouit;
			if (favorite && tmpTweet.isFavorite()) {
				// local cache already shows it as a favorite, keep the requested direction
				PlumeLog.logDebug(OutemTwitterFavorite.class, "Tweet "+tweetId.id+" already favorite in local cache");
			}
		}

		TwitterClient client = account.getClient();
		HttpBodyParameters parameters = new HttpBodyUrlEncoded(2);
		parameters.add("id", tweetId.getString());
		// tweet_mode extended asks for the full, untruncated tweet text in the reply parsed by
		// tweetLoader.
		parameters.add("include_entities", true);
		parameters.add("tweet_mode", "extended");
		touit = TwitterClient.execute(client.buildPostRequest(favorite ? "favorites/create" : "favorites/destroy", EndpointKind.apiKind, parameters,
				client.tweetLoader));
	}

	/**
	 * @return the fallback id if there is one, otherwise the id of the favorited Tweet
	 */
	public final TweetId getTargetId() {
		if (fallbackId!=null) {
			return fallbackId;
		} else {
			return tweetId;
		}
	}

	@Override
	public final int getRetryLimit() {
		// Returns the string resource of the favorite error toast.
		return R.string.toast_favoriteerror;
	}
}
