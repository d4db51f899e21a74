/*
 * Counts pending follow requests for one account, incoming or outgoing, starting a new thread on
 * each call. Only a TwitterAccount is queried; for any other account nothing happens and the
 * listener is never called. The count is the length of the ID array the client returns for cursor
 * 0, and it reaches the listener on that background thread, not the caller's. On a
 * TwitterException the error is logged and the listener is not called.
 */
package com.bridatra.touiteur.profile.followerrequests;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.TouiteurLog;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class FollowerRequest {
	/**
	 * Holds the IDs from whichever request of either method finished last; each call overwrites
	 * it.
	 */
	IDs mIds;
	Account mAccount;

	public FollowerRequest(Account inAccount) {
		mAccount = inAccount;
	}

	public void loadIncomingFollowerRequestsNumber(
			final FollowerRequestNumberListener listener) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mAccount instanceof TwitterAccount) {
					TwitterAccount twaccount = (TwitterAccount) mAccount;
                    Twitter tw = twaccount.getTwitterClient();
                    try {
						mIds = tw.getIncomingFriendships(0);
						listener.onReceive(mIds.getIDs().length);
					} catch (TwitterException e) {
						TouiteurLog.d(false, "Error while getting Incoming FriendShip : "+e.getMessage());
					}
				}
				
			}
		}).start();
	}


	public void loadOutgoinfFollowerRequestNumber(
			final FollowerRequestNumberListener listener) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mAccount instanceof TwitterAccount) {
					TwitterAccount twaccount = (TwitterAccount) mAccount;
                    Twitter tw = twaccount.getTwitterClient();
                    try {
						mIds = tw.getOutgoingFriendships(0);
						listener.onReceive(mIds.getIDs().length);
					} catch (TwitterException e) {
						TouiteurLog.d(false, "Error while getting Outgoing FriendShip : "+e.getMessage());
					}
				}
				
			}
		}).start();
	}

	public interface FollowerRequestNumberListener {
		public void onReceive(int inCount);
	}

}
