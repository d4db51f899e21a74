/*
 * Favorites or unfavorites a tweet by id depending on create, and keeps the Status Twitter returns
 * for getStatus(). If the tweet was already favorited, Outem's error handling counts the action as
 * sent without notifying the monitor.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class OutemTwitterFavorite extends Outem {
	private final TweetId tweetId;
	private final boolean create;
	private Status mFavoriteStatus;

	public OutemTwitterFavorite(int outemId, Account account, TweetId favId, boolean create) {
		super(outemId, account, null);
		this.create = create;
		this.tweetId = favId;
	}

	@Override
	protected void send() throws TwitterException {
		TouiteurLog.d(false, (isCreate()?"":"Remove ")+"Favorite Tweet "+tweetId.id);

		// The cast fails for a non-Twitter account, since the constructor accepts any Account.
		final Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
		if ( isCreate() ) {
			mFavoriteStatus = twitter.createFavorite(tweetId.id);
		} else {			
			mFavoriteStatus = twitter.destroyFavorite(tweetId.id);
		}		
	}
	
	public boolean isCreate() {
		return create;
	}
	
	@Override
	public int getGenericErrorMsgId() {
		// Gives a string resource for a failed favorite in place of Outem's default of 0.
		return R.string.toast_favoriteerror;
	}

	public Status getStatus() {
		return mFavoriteStatus;
	}
}
