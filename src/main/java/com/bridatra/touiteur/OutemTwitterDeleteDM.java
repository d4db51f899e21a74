/*
 * Deletes a Twitter direct message by id using the account's Twitter client and keeps the
 * DirectMessage returned. postSend then removes the entry with the same id from TouitDatabase.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class OutemTwitterDeleteDM extends Outem {
	private DirectMessage mDeleted;
	private final TweetId mTweetId;
	
	protected OutemTwitterDeleteDM(int outemId, Account account, TweetId replyId) {
		super(outemId, account, null);
		mTweetId = replyId;
	}
	
	@Override
	protected void send() throws TwitterException {
		// The constructor accepts any Account. A non-Twitter account fails this cast, which
		// process() catches as a generic throwable, so postSend does not run.
		final Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
		TouiteurLog.d(false, "Destroying DM "+mTweetId);
		mDeleted = twitter.destroyDirectMessage(mTweetId.id);			
	}
	
	/**
	 * Also runs after a 404, because Outem turns postSend back on for this class in that case.
	 */
	@Override
	protected void postSend() {
		TouitDatabase.getInstance().deleteTouit(mTweetId); // TODO handle ID conflicts between Tweet and DM Status
		super.postSend();
	}
	
	public DirectMessage getMessage() {
		return mDeleted;
	}
}
