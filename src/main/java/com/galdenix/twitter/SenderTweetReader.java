/*
 * Parses a tweet from JSON with the inherited builder logic, then sets the account's own user as
 * its sender before building it.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

public final class SenderTweetReader extends TweetJsonAdapter {
    @Override
    public TouitTweet read(JsonReader jr) throws IOException {
        // Delegates so that both entry points apply the sender override.
        return readTweet(jr);
    }

    SenderTweetReader(TwitterAccount account) {
        super(account);
    }

    @Override
    public TouitTweet readTweet(JsonReader jr) throws IOException {
        final TouitTweet.Builder tweetBuilder = readTweetBuilder(jr);
        tweetBuilder.setSender(account.getUser());
        return tweetBuilder.build();
    }
}
