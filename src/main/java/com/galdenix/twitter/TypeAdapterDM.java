/*
 * Reuses TouitTweetTypeAdapter's parsing but overrides readBuilder, so every builder it returns is
 * given type 3 and marked transient before the caller builds it.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

public class TypeAdapterDM extends TouitTweetTypeAdapter {

    TypeAdapterDM(TwitterAccount account) {
        super(account);
    }

    @Override
    protected TouitTweet.Builder readBuilder(JsonReader reader) throws IOException {
        TouitTweet.Builder builder = super.readBuilder(reader);
        builder.setType(3);
        builder.setTransient(true);
        return builder;
    }
}
