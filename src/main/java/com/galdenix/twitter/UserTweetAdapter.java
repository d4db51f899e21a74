/*
 * Reads a user object that may embed that user's latest status and returns it as a TouitTweet. The
 * tweet comes from that status when present, or else is a placeholder built from the user's
 * creation date and id. In both cases the account and the user as sender are set. Input that is
 * not an object is left unread and gives an empty built tweet.
 */
package com.galdenix.twitter;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

public final class UserTweetAdapter extends ReadOnlyTypeAdapter<TouitTweet> {

    private final TwitterAccount account;

    public UserTweetAdapter(final TwitterAccount aAccount) {
        account = aAccount;
    }

    @Override
    public final TouitTweet read(final JsonReader in) throws IOException {
        TouitTweet.Builder touitBuilder = new TouitTweet.Builder();
        if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
            final UserTwitterFull user = new UserWithStatusAdapter(account).parseUser(in);

            // Without a last status, the tweet id is made from the user id so that each user still
            // maps to one distinct entry.
            if (user.lastTweet != null) {
                touitBuilder = TouitTweet.createFromTweet(user.lastTweet);
            } else {
                touitBuilder.setCreateDate(user.createdTime);
                touitBuilder.setId(TweetId.fromId(user.getUserId()));
            }

            touitBuilder.setAccount(account);
            touitBuilder.setSender(user);
        }
        return touitBuilder.build();
    }

}
