/*
 * Reads a compact user object from a Gson stream as an Entity whose user holds only the display
 * name, screen name and id text. parse lets Entity.fromJsonStream walk the fields and hand each
 * key to USER_PARSER, then builds the user from the filled builder.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public final class UserSummary extends Entity {

    private static final FieldParser<UserTwitterFull.UserTwitterFullBuilder> USER_PARSER = new FieldParser<UserTwitterFull.UserTwitterFullBuilder>() {
        @Override
        public final boolean parseField(String key, JsonReader in, UserTwitterFull.UserTwitterFullBuilder user) throws IOException {
            // Returns true only for name, screen_name and id_str; every other key is reported as
            // unread.
            if (key.equals("name")) {
                user.displayName = TwitterClient.readNullableString(in);
            } else if (key.equals("screen_name")) {
                user.screenName = TwitterClient.readNullableString(in);
            } else if (key.equals("id_str")) {
                // Unlike the other two keys, id_str is read with nextString, so a JSON null here
                // throws instead of being stored.
                user.userIdText = in.nextString();
            } else {
                return false;
            }
            return true;
        }
    };

    public final UserTwitterFull user;

    private UserSummary(Indices indices, UserTwitterFull.UserTwitterFullBuilder builder) {
        super(indices);
        this.user = builder.build();
    }

    public static UserSummary parse(JsonReader in) throws IOException {
        final UserTwitterFull.UserTwitterFullBuilder userTwitterFullBuilder = new UserTwitterFull.UserTwitterFullBuilder();
        Indices indices = fromJsonStream(in, userTwitterFullBuilder, USER_PARSER);
        return new UserSummary(indices, userTwitterFullBuilder);
    }
}
