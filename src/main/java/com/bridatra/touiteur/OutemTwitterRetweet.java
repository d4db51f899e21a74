/*
 * Retweets one tweet with the account's Twitter client and keeps the returned status. postSend
 * uses that status to mark the original tweet as retweeted in the local database, and getStatus
 * exposes it to callers.
 */
package com.bridatra.touiteur;

import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class OutemTwitterRetweet extends Outem {
  private Status mRetweetedStatus;
  private final TweetId mRetweetId;

  public OutemTwitterRetweet(int requestID, TwitterAccount account, TweetId replyId) {
    // A retweet has no text or user of its own, so null is passed.
    super(requestID, account, null);
    mRetweetId = replyId;
  }

  @Override
  public int getGenericErrorMsgId() {
    return R.string.send_rtnotiferror;
  }

  @Override
  protected void send() throws TwitterException {
    Twitter twitter = ((TwitterAccount)mAccount).getTwitterClient();
    // If this call throws, mRetweetedStatus stays null and postSend skips the database update.
    mRetweetedStatus = twitter.retweetStatus(mRetweetId.id);
  }

  @Override
  protected void postSend() {
    if (mRetweetedStatus!=null) {
      long time;
      // With no creation date on the status, the current time is stored instead.
      if (mRetweetedStatus.getCreatedAt()==null)
        time = System.currentTimeMillis();
      else
        time = mRetweetedStatus.getCreatedAt().getTime();
      // The database row needs the retweeting user's details, so nothing is written when the user
      // is absent.
      if (mRetweetedStatus.getUser()!=null) {
        String profileUrl = mRetweetedStatus.getUser().getProfileImageURL().toExternalForm();
        TouitDatabase.getInstance().setStatusRetweeted(mRetweetId, time, mRetweetedStatus.getUser().getName(), mRetweetedStatus.getUser().getScreenName(), profileUrl, new TweetId(mRetweetedStatus.getId()));
      }
    }
    super.postSend();
  }

  /**
   * Returns null until a retweet has succeeded.
   */
  public Status getStatus() {
    return mRetweetedStatus;
  }
}
