/*
 * Adjusts tweets parsed by the shared JSON adapter logic: the superclass fills the builder first,
 * then the type and transient flag are set, so these two settings win over anything the parsing
 * put there.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

/**
 * Tweet reader that marks every tweet read as transient with type 3 (TOUIT_DIRECT).
 */
public final class TransientTweetReader extends TweetJsonAdapter {
    TransientTweetReader(TwitterAccount account) {
        super(account);
    }

    @Override
    protected TouitTweet.Builder readTweetBuilder(JsonReader jr) throws IOException {
        final TouitTweet.Builder builder = super.readTweetBuilder(jr);
        builder.setType(TouitTweet.TOUIT_DIRECT);
        builder.setTransient(true);

        return builder;
    }
}
