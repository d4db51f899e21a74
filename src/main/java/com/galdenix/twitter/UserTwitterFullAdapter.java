/*
 * Streams a full Twitter user object into a UserTwitterFull and offers a hook for subclasses.
 * parseUser walks the object's keys and passes each one to parseField. parseField writes known
 * fields into a builder and reports unknown ones so they are skipped. The profile url and
 * description text, and the URL entities found under entities, are gathered in a ProfileExtras
 * while reading. They are turned into link spans only once the whole object is consumed, since
 * JSON key order lets the text and its entities arrive in either order.
 */
package com.galdenix.twitter;

import android.text.TextUtils;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringUrlSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class UserTwitterFullAdapter extends ReadOnlyTypeAdapter<UserTwitterFull> {

    /**
     * Shared instance with no per-user fields; all per-user state lives in locals of parseUser, so
     * one adapter can be reused.
     */
    public final static UserTwitterFullAdapter INSTANCE = new UserTwitterFullAdapter();

    /**
     * Per-call scratch state: the raw description and url text, plus the URL entities that belong
     * to each, kept until the spans are built.
     */
    protected final static class ProfileExtras {
        String description = null;
        String url = null;
        final List<UrlEntity> urlEntities = new ArrayList<>();
        final List<UrlEntity> descriptionEntities = new ArrayList<>();
    }

    @Override
    public UserTwitterFull read(JsonReader in) throws IOException {
        return parseUser(in);
    }

    /**
     * Returns true when it consumed the value for fieldName and false when it left it unread, in
     * which case parseUser skips it. Subclasses override this to add keys and call back here for
     * the rest.
     */
    protected boolean parseField(UserTwitterFull.UserTwitterFullBuilder builder, String fieldName, JsonReader in, ProfileExtras extras) throws IOException {
        if ("screen_name".equals(fieldName)) {
            builder.screenName = TwitterClient.readNullableString(in);
        } else if ("name".equals(fieldName)) {
            builder.displayName = TwitterClient.readNullableString(in);
        } else if ("id_str".equals(fieldName)) {
            builder.userIdText = in.nextString();
        } else if ("location".equals(fieldName)) {
            builder.location = TwitterClient.readNullableString(in);
        } else if ("description".equals(fieldName)) {
            // The text goes to both the builder and extras; extras keeps it so a span can be built
            // from it after the entities are read.
            builder.descriptionText = extras.description = TwitterClient.readNullableString(in);
        } else if (fieldName.equals("url")) {
            builder.urlText = extras.url = TwitterClient.readNullableString(in);
        } else if (fieldName.equals("profile_image_url")) {
            builder.avatarUrl = TwitterClient.readNullableString(in);
        } else if (fieldName.equals("profile_banner_url")) {
            // The banner URL is stored with the /mobile_retina suffix appended to whatever was
            // read.
            builder.profileBannerUrl = TwitterClient.readNullableString(in) + "/mobile_retina";
        } else if (fieldName.equals("verified")) {
            builder.verified = in.nextBoolean();
        } else if (fieldName.equals("protected")) {
            builder.protectedAccount = in.nextBoolean();
        } else if (fieldName.equals("statuses_count")) {
            builder.statusesCount = in.nextInt();
        } else if (fieldName.equals("friends_count")) {
            builder.friendsCount = in.nextInt();
        } else if (fieldName.equals("followers_count")) {
            builder.followersCount = in.nextInt();
        } else if (fieldName.equals("favourites_count")) {
            builder.favouritesCount = in.nextInt();
        } else if (fieldName.equals("profile_text_color")) {
            // Colors arrive as hex text and are converted by SocialApi.parseHexColor before being
            // stored.
            builder.profileTextColor = SocialApi.parseHexColor(TwitterClient.readNullableString(in));
        } else if (fieldName.equals("profile_link_color")) {
            builder.profileLinkColor = SocialApi.parseHexColor(TwitterClient.readNullableString(in));
        } else if (fieldName.equals("profile_background_color")) {
            builder.profileBackgroundColor = SocialApi.parseHexColor(TwitterClient.readNullableString(in));
        } else if (fieldName.equals("profile_background_image_url")) {
            builder.backgroundImageUrl = TwitterClient.readNullableString(in);
        } else if (fieldName.equals("profile_background_tile")) {
            builder.backgroundTile = in.nextBoolean();
        } else if (fieldName.equals("created_at")) {
            builder.createdTime = TweetJsonAdapter.parseTwitterDate(TwitterClient.readNullableString(in));
        } else if (fieldName.equals("entities")) {
            // URL entities found in the profile description and in the profile url
            in.beginObject();
            // Only the description and url sources under entities are read; any other source key
            // is skipped whole.
            while (!in.peek().equals(JsonToken.END_OBJECT)) {
                if (in.peek().equals(JsonToken.NAME)) {
                    String entitySourceKey = in.nextName();
                    if (entitySourceKey.equals("description")) {
                        in.beginObject();
                        while (!in.peek().equals(JsonToken.END_OBJECT)) {
                            if (in.peek().equals(JsonToken.NAME)) {
                                String descriptionEntityKey = in.nextName();
                                if (descriptionEntityKey.equals("urls")) {
                                    // Each array element is opened here and closed after
                                    // UrlEntity.fromJsonStream, which reads from inside the
                                    // object. Entity keys other than urls are skipped.
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        UrlEntity urlEntity = UrlEntity.fromJsonStream(in);
                                        extras.descriptionEntities.add(urlEntity);
                                        in.endObject();
                                    }
                                    in.endArray();
                                } else {
                                    in.skipValue();
                                }
                            }
                        }
                        in.endObject();
                    } else if (entitySourceKey.equals("url")) {
                        in.beginObject();
                        while (!in.peek().equals(JsonToken.END_OBJECT)) {
                            if (in.peek().equals(JsonToken.NAME)) {
                                String urlEntityKey = in.nextName();
                                if (urlEntityKey.equals("urls")) {
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        UrlEntity urlEntity = UrlEntity.fromJsonStream(in);
                                        // These entities point into the profile url text, not the
                                        // description.
                                        extras.urlEntities.add(urlEntity);
                                        in.endObject();
                                    }
                                    in.endArray();
                                } else {
                                    in.skipValue();
                                }
                            }
                        }
                        in.endObject();
                    } else {
                        in.skipValue();
                    }
                }
            }
            in.endObject();
        } else {
            // Unknown field: nothing was read, so the caller must skip the value to keep the
            // reader aligned.
            return false;
        }

        return true;
    }

    public final UserTwitterFull parseUser(JsonReader in) throws IOException {
        final UserTwitterFull.UserTwitterFullBuilder builder = new UserTwitterFull.UserTwitterFullBuilder();
        // cacheTime takes the server time known to the OAuth consumer, or 0 when none is
        // available.
        Long serverTime = OAuthConsumerTwitter.instance.getServerTime();
        builder.cacheTime = serverTime == null ? 0 : serverTime.longValue();
        JsonToken jsonToken = in.peek();
        ProfileExtras extras = new ProfileExtras();
        // A value that is not an object is left unconsumed and yields a user built from defaults
        // plus cacheTime.
        if (jsonToken.equals(JsonToken.BEGIN_OBJECT)) {
            in.beginObject();
            while (!in.peek().equals(JsonToken.END_OBJECT)) {
                if (in.peek().equals(JsonToken.NAME)) {
                    String fieldName = in.nextName();
                    if (!parseField(builder, fieldName, in, extras)) {
                        // Skipping unhandled values keeps the reader on the next name; without
                        // this, the next nextName call would land on a value instead.
                        in.skipValue();
                    }
                }
            }
            in.endObject();
        }
        // Spans are built only after the whole object is read, so all entities are present. A null
        // url or description leaves its span unset.
        if (extras.url != null) {
            final StringUrlSpan urlSpan = TweetJsonAdapter.buildEntitySpan(extras.url, null, null, extras.urlEntities, null, null, null, 0);
            // If the entity span is null or empty, the plain text is wrapped in a StringUrlSpan
            // with no entities instead, so the span is set whenever url was non-null.
            builder.urlSpan = TextUtils.isEmpty(urlSpan) ? new StringUrlSpan(extras.url, null) : urlSpan;
        }
        if (extras.description != null) {
            final StringUrlSpan descriptionSpan = TweetJsonAdapter.buildEntitySpan(extras.description, null, null, extras.descriptionEntities, null, null, null, 0);
            builder.descriptionSpan = TextUtils.isEmpty(descriptionSpan) ? new StringUrlSpan(extras.description, null) : descriptionSpan;
        }
        return builder.build();
    }

}
