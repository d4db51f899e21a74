/*
 * Gson adapter that turns a Twitter list object into a UserTweetList bound to the account given at
 * construction. It reads id, name, full_name and the owning user, and skips every other key. The
 * user is handed to the shared UserTwitterFullAdapter.
 */
package com.galdenix.twitter;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTweetList;

import java.io.IOException;

final class UserTweetListAdapter extends ReadOnlyTypeAdapter<UserTweetList> {

    private final TwitterAccount account;

    public UserTweetListAdapter(TwitterAccount account) {
        this.account = account;
    }

    @Override
    public final UserTweetList read(JsonReader in) throws IOException {
        // -1 marks that no id was seen. It stays -1 when the value is not an object, since then
        // nothing is consumed.
        long listId = -1;
        String fullName = null;
        String name = null;
        UserTwitterFull user = null;
        if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
            in.beginObject();
            while (in.hasNext()) {
                final String key = in.nextName();
                if (key.equals("id")) {
                    listId = in.nextLong();
                } else if (key.equals("name")) {
                    name = TwitterClient.readNullableString(in);
                } else if (key.equals("full_name")) {
                    fullName = TwitterClient.readNullableString(in);
                } else if (key.equals("user")) {
                    user = UserTwitterFullAdapter.INSTANCE.parseUser(in);
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
        }

        // A missing id, a non-object value, or an id that is literally -1 all yield null rather
        // than a list.
        if (listId == -1) {
            return null;
        }

        return new UserTweetList(this.account, listId, user, fullName, name);
    }
}
