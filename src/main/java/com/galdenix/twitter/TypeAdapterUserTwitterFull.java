/*
 * Reads a Twitter user JSON object into a UserTwitterFull through a shared instance. readUser
 * walks the object's fields and lets readField either set builder values or report the name as
 * unknown, so the value is skipped. Raw description and url text and their URL entities are
 * collected in an EntityData. Only after the whole object is read are the texts combined with
 * their entities, since the entities object may come before or after the text fields.
 */
package com.galdenix.twitter;

import android.text.TextUtils;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TypeAdapterUserTwitterFull extends ReadOnlyTypeAdapter<UserTwitterFull> {

    /**
     * The adapter declares no fields, so this one instance can serve every read.
     */
    public static final TypeAdapterUserTwitterFull instance = new TypeAdapterUserTwitterFull();

    @Override
    public UserTwitterFull read(JsonReader reader) throws IOException {
        return readUser(reader);
    }

    /**
     * Returns true when it consumed the value for a known name and false otherwise, leaving
     * readUser to skip it. description and url are stored in entityData rather than on the
     * builder.
     */
    protected boolean readField(UserTwitterFull.Builder builder, String name, JsonReader jsonReader, EntityData entityData) throws IOException {
        if ("screen_name".equals(name)) {
            builder.setScreenName(TwitterClient.readString(jsonReader));
        } else if ("name".equals(name)) {
            builder.setName(TwitterClient.readString(jsonReader));
        } else if ("id_str".equals(name)) {
            builder.setId(jsonReader.nextString());
        } else if ("location".equals(name)) {
            builder.setLocation(TwitterClient.readString(jsonReader));
        } else if ("description".equals(name)) {
            entityData.description = TwitterClient.readString(jsonReader);
        } else if (name.equals("url")) {
            entityData.url = TwitterClient.readString(jsonReader);
        } else if (name.equals("profile_image_url")) {
            builder.setProfileImageUrl(TwitterClient.readString(jsonReader));
        } else if (name.equals("profile_banner_url")) {
            // The suffix /mobile_retina is appended, so the stored banner URL differs from the
            // JSON value.
            builder.setProfileBannerUrl(TwitterClient.readString(jsonReader) + "/mobile_retina");
        } else if (name.equals("verified")) {
            builder.setVerified(jsonReader.nextBoolean());
        } else if (name.equals("protected")) {
            builder.setProtected(jsonReader.nextBoolean());
        } else if (name.equals("statuses_count")) {
            builder.setStatusesCount(jsonReader.nextInt());
        } else if (name.equals("friends_count")) {
            builder.setFriendsCount(jsonReader.nextInt());
        } else if (name.equals("followers_count")) {
            builder.setFollowersCount(jsonReader.nextInt());
        } else if (name.equals("favourites_count")) {
            builder.setFavouritesCount(jsonReader.nextInt());
        } else if (name.equals("profile_text_color")) {
            // Colors arrive as strings and are converted by TouitContext.getColor.
            builder.setProfileTextColor(TouitContext.getColor(TwitterClient.readString(jsonReader)));
        } else if (name.equals("profile_link_color")) {
            builder.setProfileLinkColor(TouitContext.getColor(TwitterClient.readString(jsonReader)));
        } else if (name.equals("profile_background_color")) {
            builder.setProfileBackgroundColor(TouitContext.getColor(TwitterClient.readString(jsonReader)));
        } else if (name.equals("profile_background_image_url")) {
            builder.setProfileBackgroundImageUrl(TwitterClient.readString(jsonReader));
        } else if (name.equals("profile_background_tile")) {
            builder.setProfileBackgroundTile(jsonReader.nextBoolean());
        } else if (name.equals("created_at")) {
            // created_at is converted to a date by TouitTweetTypeAdapter.getDate.
            builder.setCreatedAt(TouitTweetTypeAdapter.getDate(TwitterClient.readString(jsonReader)));
        } else if (name.equals("entities")) {
            jsonReader.beginObject();
            while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                if (jsonReader.peek().equals(JsonToken.NAME)) {
                    String child = jsonReader.nextName();
                    if (child.equals("description")) {
                        // parse the URLs in the description
                        jsonReader.beginObject();
                        while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                            if (jsonReader.peek().equals(JsonToken.NAME)) {
                                child = jsonReader.nextName();
                                if (child.equals("urls")) {
                                    jsonReader.beginArray();
                                    while (jsonReader.hasNext()) {
                                        jsonReader.beginObject();
                                        URLEntity entity = URLEntity.readFromJson(jsonReader);
                                        entityData.descriptionEntities.add(entity);
                                        jsonReader.endObject();
                                    }
                                    jsonReader.endArray();
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                        }
                        jsonReader.endObject();
                    } else if (child.equals("url")) {
                        // parse the URLs in the url
                        jsonReader.beginObject();
                        while (!jsonReader.peek().equals(JsonToken.END_OBJECT)) {
                            if (jsonReader.peek().equals(JsonToken.NAME)) {
                                child = jsonReader.nextName();
                                if (child.equals("urls")) {
                                    jsonReader.beginArray();
                                    while (jsonReader.hasNext()) {
                                        jsonReader.beginObject();
                                        URLEntity entity = URLEntity.readFromJson(jsonReader);
                                        entityData.urlEntities.add(entity);
                                        jsonReader.endObject();
                                    }
                                    jsonReader.endArray();
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                        }
                        jsonReader.endObject();
                    } else {
                        jsonReader.skipValue();
                    }
                }
            }
            jsonReader.endObject();
        } else {
            return false;
        }
        return true;
    }

    public UserTwitterFull readUser(JsonReader reader) throws IOException {
        UserTwitterFull.Builder builder = new UserTwitterFull.Builder();
        // The request time is stamped from the server clock before parsing, so it is set even when
        // the value is not an object.
        builder.setRequestTime(OAuthConsumerTwitter.instance.getServerTime());

        JsonToken token = reader.peek();
        EntityData data = new EntityData();
        // For a non-object token nothing is read, and the user is built with only the request
        // time.
        if (token.equals(JsonToken.BEGIN_OBJECT)) {
            reader.beginObject();
            while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                if (reader.peek().equals(JsonToken.NAME)) {
                    String name = reader.nextName();
                    if (!readField(builder, name, reader, data))
                        reader.skipValue();
                }
            }
            reader.endObject();
        }

        // Each text is rebuilt by processRawText with its own entity list. If that yields an empty
        // span, the raw text is wrapped instead, so a present field is not replaced by an empty
        // result.
        if (data.url != null) {
            StringUrlSpan url = TouitTweetTypeAdapter.processRawText(data.url, null, null, data.urlEntities, null, null, null);
            builder.setUrl(TextUtils.isEmpty(url) ? new StringUrlSpan(data.url, null) : url);
        }
        if (data.description != null) {
            StringUrlSpan descr = TouitTweetTypeAdapter.processRawText(data.description, null, null, data.descriptionEntities, null, null, null);
            builder.setDescription(TextUtils.isEmpty(descr) ? new StringUrlSpan(data.description, null) : descr);
        }
        return builder.build();
    }

    /**
     * Per-read holder for texts and URL entities that must wait until the entities object has been
     * read. readUser makes a new one on each call, so the lists never carry over between users.
     */
    protected static class EntityData {
        String description = null;
        String url = null;
        final List<URLEntity> urlEntities = new ArrayList<>();
        final List<URLEntity> descriptionEntities = new ArrayList<>();
    }
}
