/*
 * Holds the user found in an entity object together with its indices. fromJsonStream passes a
 * fresh UserTwitterFull.Builder and PARSER to TwitterEntity.fromJsonStream, which returns the
 * indices while PARSER fills the builder's name, screen name and id. The constructor then builds
 * the user.
 */
package com.galdenix.twitter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class UserMentionEntity extends TwitterEntity {

    private final UserTwitterFull mentionedUser;

    public UserTwitterFull getMentionedUser() {
        return mentionedUser;
    }

    private static final JsonParser<UserTwitterFull.Builder> PARSER = new JsonParser<UserTwitterFull.Builder>() {
        @Override
        public boolean parseElement(String name, JsonReader reader, UserTwitterFull.Builder context) throws IOException {
            return parseUserField(name, reader, context);
        }

        // Handles only name, screen_name and id_str, and returns false for any other name so the
        // caller can deal with it.
        public boolean parseUserField(String name, JsonReader reader, UserTwitterFull.Builder builder) throws IOException {
            if (name.equals("name")) {
                builder.setName(TwitterClient.readString(reader));
            } else if (name.equals("screen_name")) {
                builder.setScreenName(TwitterClient.readString(reader));
            } else if (name.equals("id_str")) {
                builder.setId(reader.nextString());
            } else {
                return false;
            }
            return true;
        }
    };

    /**
     * The builder must be filled before this call, because the user is built once here and kept in
     * a final field.
     */
    UserMentionEntity(EntityIndices indices, UserTwitterFull.Builder user) {
        super(indices);
        this.mentionedUser = user.build();
    }

    public static UserMentionEntity fromJsonStream(JsonReader reader) throws IOException {
        UserTwitterFull.Builder builder = new UserTwitterFull.Builder();
        EntityIndices indices = TwitterEntity.fromJsonStream(reader, builder, PARSER);
        return new UserMentionEntity(indices, builder);
    }

}
