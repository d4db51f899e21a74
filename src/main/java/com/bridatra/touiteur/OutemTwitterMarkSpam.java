/*
 * Reports the user in mText to Twitter as spam and blocks them with the account's client, then
 * deletes that user's stored tweets from the local database.
 */
package com.bridatra.touiteur;

import com.bridatra.touiteur.log.TouiteurLog;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterAccount;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class OutemTwitterMarkSpam extends Outem {

	protected OutemTwitterMarkSpam(int requestID, Account account, String user) {
		super(requestID, account, user);
	}

	@Override
	protected void send() throws TwitterException {
		Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
		TouiteurLog.v(false, "Mark "+mText+" as spam using "+mAccount);
    // Reporting comes first: if it throws, the exception leaves send() and no block is created.
    twitter.reportSpam(mText);
    twitter.createBlock(mText);
		TouiteurLog.e(false, "Marked as spam using "+mText);
	}

	@Override
	protected void postSend() {
		// The user's local rows are removed before the base class does its own post-send step.
		TouitDatabase.getInstance().deleteAllFromUser(mText);
		super.postSend();
	}

  @Override
  public int getGenericErrorMsgId() {
    return R.string.toast_spamerror;
  }
}
