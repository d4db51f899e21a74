/*
 * Parses a tweet with the inherited readBuilder, then sets the sender to the account's own user,
 * replacing any sender readBuilder may have set, before building.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

public class TypeAdapterSentStatus extends TouitTweetTypeAdapter {

    TypeAdapterSentStatus(TwitterAccount account) {
        super(account);
    }

    @Override
    public TouitTweet read(JsonReader reader) throws IOException {
        TouitTweet.Builder builder = readBuilder(reader);
        builder.setSender(twitterAccount.getUser());
        return builder.build();
    }
}
