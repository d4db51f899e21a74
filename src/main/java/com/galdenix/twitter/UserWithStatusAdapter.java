/*
 * Reads a user the same way as UserTwitterFullAdapter, but also parses the embedded status object
 * into the user's last tweet. The tweet is read with a TweetJsonAdapter bound to the given
 * account.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;
import com.bridatra.socialapi.twitter.TwitterAccount;

import java.io.IOException;

final class UserWithStatusAdapter extends UserTwitterFullAdapter {
    private final TwitterAccount account;

    UserWithStatusAdapter(TwitterAccount account) {
        this.account = account;
    }

    @Override
    protected final boolean parseField(UserTwitterFull.UserTwitterFullBuilder builder, String fieldName, JsonReader in, ProfileExtras extras) throws IOException {
        if (fieldName.equals("status")) {
            // A new TweetJsonAdapter is created for each status; all other keys fall back to the
            // base parser.
            builder.lastTweet = new TweetJsonAdapter(this.account).readTweet(in);
        } else {
            return super.parseField(builder, fieldName, in, extras);
        }
        return true;
    }
}
