/*
 * Deletes one of the account's tweets by id through the Twitter client and keeps the Status
 * returned for getStatus(). postSend then removes that tweet from TouitDatabase, including when
 * the server answered 404.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class OutemTwitterDeleteStatus extends Outem {
	private Status mDeleted;
	private final TweetId mTweetId;
	
	protected OutemTwitterDeleteStatus(int outemId, Account account, TweetId replyId) {
		super(outemId, account, null);
		mTweetId = replyId;
	}
	
	@Override
	protected void send() throws TwitterException {
		// Requires a Twitter account; any other account fails here and is logged by process().
		final Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
		TouiteurLog.d(false, "Destroying Tweet "+mTweetId);
		mDeleted = twitter.destroyStatus(mTweetId.id);			
	}
	
	@Override
	protected void postSend() {
		TouitDatabase.getInstance().deleteTouit(mTweetId);
		super.postSend();
	}
	
	public Status getStatus() {
		return mDeleted;
	}
}
