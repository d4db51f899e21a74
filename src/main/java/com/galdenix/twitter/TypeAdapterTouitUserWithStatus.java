/*
 * Builds a TouitTweet from a user JSON object read by UserTwitterFullReader. If the user has an
 * embedded status, the tweet comes from that status. Otherwise it uses the user's creation date
 * and the user id as the tweet id. Account and sender are set in both cases.
 */
package com.galdenix.twitter;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

/**
 * converts a UserTwitterFull to TouitTweet
 * sets the sender and status if present
 */
public class TypeAdapterTouitUserWithStatus extends ReadOnlyTypeAdapter<TouitTweet> {

    private final TwitterAccount account;

    public TypeAdapterTouitUserWithStatus(TwitterAccount twitterClient) {
        this.account = twitterClient;
    }

    @Override
    public TouitTweet read(JsonReader reader) throws IOException {
        TouitTweet.Builder builder = new TouitTweet.Builder();
        // Any token other than an object start produces the build of an empty builder, with no
        // account or sender set.
        if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            UserTwitterFull user = new UserTwitterFullReader(account).readUser(reader);
            if (user.status != null) {
                builder = TouitTweet.createFromTweet(user.status);
            } else {
                builder.setCreateDate(user.getCreationDate());
                builder.setId(TweetId.fromId(user.getUserId()));
            }
            builder.setAccount(account);
            builder.setSender(user);
        }
        return builder.build();
    }
}
