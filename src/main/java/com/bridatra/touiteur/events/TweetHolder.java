package com.bridatra.touiteur.events;

import com.bridatra.socialapi.twitter.TouitTweet;

/**
 * Holder for a tweet object
 */
public final class TweetHolder {
    /**
     * Wraps the tweet so it can be posted as an event.
     */
    public final TouitTweet tweet;

    public TweetHolder(TouitTweet tweet) {
        this.tweet = tweet;
    }
}
