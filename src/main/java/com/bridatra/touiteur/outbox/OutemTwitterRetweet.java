/*
 * Outbox item that retweets one tweet and records the outcome in TouitDatabase. execute posts to
 * statuses/retweet and drops a reply that has no sender. When the reply names a retweeter, it
 * marks the original as retweeted and keeps the returned copy in originalTouit. afterRun keeps
 * retweetStatus only when it exists and the stream is not online.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.HttpException;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.R;
import com.bridatra.touiteur.StreamStatus;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.stream.accounts.StreamManager;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterClient.EndpointKind;

public class OutemTwitterRetweet extends Outem<TwitterAccount> {

	public final TweetId tweetId;
	public TouitTweet retweetStatus;
	public TouitTweet originalTouit;

	public OutemTwitterRetweet(int queueGroup, TwitterAccount account, TweetId tweetId) {
		super(queueGroup, account, null);
		this.tweetId = tweetId;
	}

	@Override
	protected final void execute() throws HttpException, TwitterException {
		TwitterClient client = account.getClient();
		HttpBodyParameters parameters = new HttpBodyUrlEncoded(4);
		parameters.add("id", tweetId.getString());
		parameters.add("trim_user", false);
		parameters.add("include_entities", true);
		parameters.add("tweet_mode", "extended");
		retweetStatus = TwitterClient.execute(client.buildPostRequest("statuses/retweet/" + tweetId.getString(), EndpointKind.apiKind, parameters,
				client.tweetLoader));
		// A reply with no sender is treated as unusable: retweetStatus becomes null and
		// originalTouit is left unset.
		if (retweetStatus.getSender() == null) {
			PlumeLog.logWarning(OutemTwitterRetweet.class, "fail to get a proper retweet status for "+tweetId);
			retweetStatus = null;
		} else {
			if (retweetStatus!=null) {
				if (retweetStatus.getRetweeter()!=null)
					originalTouit = TouitDatabase.getInstance().markRetweeted(retweetStatus, tweetId);
			}
		}
	}

	@Override
	protected final void afterRun() {
		// onStreamStateChanged is called for its returned state. When that state is STREAM_ONLINE,
		// the retweet result is cleared before the base afterRun.
		if (retweetStatus==null || StreamManager.getInstance().onStreamStateChanged()==StreamStatus.STREAM_ONLINE)
			retweetStatus = null;
		super.afterRun();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OutemTwitterRetweet))
			return false;

		// Two retweets of the same tweet id are equal regardless of account or queue group.
		return tweetId.equals(((OutemTwitterRetweet) o).tweetId);
	}

	@Override
	public final int getRetryLimit() {
		return R.string.send_rtnotiferror;
	}
}
