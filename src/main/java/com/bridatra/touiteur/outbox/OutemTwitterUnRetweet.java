/*
 * Undoes a retweet for a TwitterAccount by POSTing the tweet id to statuses/unretweet/<id> and
 * marking the returned tweet unretweeted in TouitDatabase when it has a sender. afterRun() then
 * marks the id gone before the base afterRun runs.
 */
package com.bridatra.touiteur.outbox;

import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.log.PlumeLog;
import com.galdenix.twitter.TwitterClient;

public class OutemTwitterUnRetweet extends Outem<TwitterAccount> {
    public TouitTweet unretweetedTweet;
    public final TweetId tweetId;

    public OutemTwitterUnRetweet(int outemId, TwitterAccount account, TweetId tweetId) {
        super(outemId, account, null);
        this.tweetId = tweetId;
    }

    @Override
    protected final void execute() throws Throwable {
        TwitterClient client = account.getClient();
        HttpBodyParameters parameters = new HttpBodyUrlEncoded(4);
        parameters.add("id", tweetId.getString());
        parameters.add("trim_user", false);
        parameters.add("include_entities", true);
        parameters.add("tweet_mode", "extended");
        // Extended mode is requested, and the user object is kept so that the sender check below
        // can work.
        unretweetedTweet = TwitterClient.execute(client.buildPostRequest("statuses/unretweet/" + tweetId.getString(),
                TwitterClient.EndpointKind.apiKind, parameters, client.tweetLoader));
        // A result without a sender is treated as unusable: it is logged and unretweetedTweet ends
        // up null.
        if (unretweetedTweet.getSender() == null) {
            PlumeLog.logWarning(OutemTwitterUnRetweet.class, "fail to get a proper unretweet status for " + String.valueOf(this.tweetId));
            unretweetedTweet = null;
        } else {
            if (unretweetedTweet != null)
                TouitDatabase.getInstance().markUnretweeted(unretweetedTweet);
        }
    }

    @Override
    protected final void afterRun() {
        TouitDatabase.getInstance().markGone(this.tweetId);
        super.afterRun();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OutemTwitterUnRetweet))
            return false;
        return tweetId.equals(((OutemTwitterUnRetweet) o).tweetId);
    }
}
