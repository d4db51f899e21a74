/*
 * Turns one post or comment JSON object into a TouitFacebook in a single streaming pass. read
 * first collects the known fields into locals, binding nested objects (sender, application, place,
 * likes) through fromJson and skipping everything else. It then builds the text as a
 * SpannableStringBuilder, swapping embedded URLSpans for StringSpanInfo spans and giving the
 * post's link a clickable span by post type. Last it fills the builder with id, date, sender,
 * avatar, app source and location. The account given to the constructor is shared by every step
 * that needs it: favorited matching, the avatar lookup and the builder's owner.
 */
package com.bridatra.socialapi.facebook;

import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.TextFormatter;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.DateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Each instance is tied to one account and to one kind of touit, chosen when it is built.
 */
class PostAdapter extends ReadOnlyTypeAdapter<TouitFacebook> {


    /**
     * Set as the owner of every built touit, compared with each liker to set the favorited flag,
     * and passed to getPicture to resolve the sender avatar.
     */
    private final FacebookAccount account;
    /**
     * Chooses TOUIT_FB_COMMENT when true and TOUIT_FB_HOME when false for every touit this adapter
     * reads.
     */
    private final boolean isComment;

    public PostAdapter(FacebookAccount account, boolean isComment) {
        this.account = account;
        this.isComment = isComment;
    }

    /**
     * Bound by Gson through the SerializedName keys; the coordinates are boxed Doubles so that a
     * missing value stays null and the geolocation is skipped.
     */
    static class FacebookLocation {
        @SerializedName("city") String city;
        @SerializedName("country") String country;
        @SerializedName("latitude") Double latitude;
        @SerializedName("longitude") Double longitude;

        private FacebookLocation() {}
    }

    static class FacebookPlace {
        @SerializedName("location") FacebookLocation location;

        private FacebookPlace() {}
    }

    /**
     * Wraps the "data" array of the "likes" object, which is the only part of it that is read.
     */
    static class FacebookLikes {
        @SerializedName("data") List<FacebookApi.Like> likes;

        private FacebookLikes() {}
    }

    @Override
    public TouitFacebook read(JsonReader in) throws IOException {
        String message = null;
        String type = null;
        String link = null;
        String name = null;

        String postImage = null;
        String id = null;
        Date createdTime = null;
        FacebookUser fromUser = null;
        FacebookApplication application = null;
        FacebookPlace place = null;
        List<FacebookApi.Like> likes = null;

        // Anything but an object (for example a JSON null) is skipped, and every field stays
        // null.
        if (in.peek().equals( JsonToken.BEGIN_OBJECT)) {
            in.beginObject();
            while (in.hasNext()) {
                String fieldName = in.nextName();
                // Names are tested in turn and any name not listed falls through to skipValue,
                // which keeps the reader aligned on the next name.
                if (fieldName.equals("id")) {
                    id = in.nextString();
                } else if (fieldName.equals("message")) {
                    message = in.nextString();
                } else if( fieldName.equals("type")) {
                    type = in.nextString();
                } else if( fieldName.equals("name")) {
                    name = in.nextString();
                } else if( fieldName.equals("link")) {
                    link = in.nextString();
                } else if( fieldName.equals("icon")) {
                    postImage = in.nextString();
                } else if( fieldName.equals("created_time")) {
                    // The pattern expects a numeric zone offset after the seconds; the parsed Date
                    // supplies both the create date and the time part of the id.
                    createdTime = DateUtil.getDate("yyyy-MM-dd'T'HH:mm:ssZ", in.nextString(), false);
                } else if( fieldName.equals("from")) {
                    fromUser = fromJson(in, FacebookUser.class);
                } else if( fieldName.equals("application")) {
                    application = fromJson(in, FacebookApplication.class);
                } else if( fieldName.equals("place")) {
                    place = fromJson(in, FacebookPlace.class);
                } else if( fieldName.equals("likes")) {
                    FacebookLikes likeList = fromJson(in, FacebookLikes.class);
                    // Only the inner list is kept, so a "likes" object without "data" leaves likes
                    // null and no favorited check runs.
                    likes = likeList.likes;
                } else {
                    in.skipValue();
                }
            }
            // Consuming the closing brace leaves the reader positioned for whatever encloses this
            // post, such as the next array element.
            in.endObject();
        } else {
            // A non-object value is still consumed so the enclosing reader stays in step; the
            // touit is then built from all-null fields.
            in.skipValue();
        }

        TouitFacebook.Builder builder = new TouitFacebook.Builder();
        builder.setAccount(account);
        // The id is set only when present; its time part is the creation time in milliseconds, or
        // 0 when created_time was missing.
        if (!TextUtils.isEmpty(id)) {
            builder.setId(FacebookId.fromString(id, createdTime==null ? 0 : createdTime.getTime()));
        }

        // Favorited is set when any liker matches either the account name or the account id;
        // several matches just set it again.
        if (likes!=null && likes.size()>0) {
            for (FacebookApi.Like like : likes)
                if (like.name.equals(account.getAccountName()) || like.id.equals(account.getId()))
                    builder.setFavorited(true);
        }

        SpannableStringBuilder text;
        // A null message becomes an empty builder so the span and link steps below need no null
        // checks.
        if (message == null) {
            text = new SpannableStringBuilder();
        } else {
            text = new SpannableStringBuilder(message);
        }
        TextFormatter.cleanSpans(text);

        URLSpan spans[] = text.getSpans(0, text.length(), URLSpan.class);
        if (spans != null) {
            // check for duplicate URLSpan
            for (int i = 0; i < spans.length; i++) {
                int spanStart = text.getSpanStart(spans[i]);
                int spanEnd = text.getSpanEnd(spans[i]);
                String spanText = text.toString().substring(spanStart, spanEnd);
                if (!(("link".equals(type) || "photo".equals(type)) && link!=null && link.equals(spanText))) {
                    if (!("link".equals(type) && (i == (spans.length - 1))) &&
                            !(link!=null && link.equals(spanText))) {
                        text.removeSpan(spans[i]);
                        // A zero-width span has no text to wrap, so it is logged and dropped with
                        // no replacement.
                        if (spanStart == spanEnd) {
                            AppLogger.getInstance().error("PlumeSocial", "bogus span for link:" + spanText + " at " + spanStart + " in " + text);
                        } else {
                            StringSpanInfo textSpan = new StringSpanInfo(spanText, spanText);
                            text.setSpan(textSpan, spanStart, spanEnd, 0);
                        }
                    }
                } else {
                    text.removeSpan(spans[i]);
                }
            }
        }
        // Records whether the link got a span in the message; when it stays false, the fallback
        // below appends the link as its own line.
        boolean linkAdded = false;
        if (link!=null) {
            if ("link".equals(type)) {
                int startLink = text.toString().lastIndexOf("http://");
                if (startLink == -1) {
                    startLink = text.toString().lastIndexOf("https://");
                }
                if (startLink != -1) {
                    int endLink = text.toString().indexOf(' ', startLink);
                    if (endLink == -1)
                        endLink = text.length();
                    StringSpanInfo textSpan = new StringSpanInfo(link, text.toString().subSequence(startLink, endLink));
                    text.setSpan(textSpan, startLink, endLink, 0);
                    linkAdded = true;
                }
            } else if ("photo".equals(type)) {
                // Photo posts get a newline as their last character, with a space first if the
                // text is empty so the newline is not alone; for an empty message the text becomes
                // " \n" and the span covers [1, 2).
                if (text.length() == 0)
                    text.append(' ');
                text.append('\n');
                StringSpanInfo textSpan = new StringSpanInfo(link, "");
                text.setSpan(textSpan, text.length() - 1, text.length(), 0);
                linkAdded = true;
            } else if (text.toString().contains(link)) {
                linkAdded = true;
                int startLink = text.toString().indexOf(link);
                int endLink = text.toString().indexOf(' ', startLink);
                if (endLink == -1)
                    endLink = text.length();
                StringSpanInfo textSpan = new StringSpanInfo(link, text.toString().subSequence(startLink, endLink));
                text.setSpan(textSpan, startLink, endLink, 0);
            }
            if (!linkAdded) {
                // no clickable link found, adding one
                if (text.length() > 0)
                    text.append('\n');
                int urlStart = text.length();

                if (TextUtils.isEmpty(name))
                    name = link;
                // Reached only when both name and link are empty; a single space keeps the span at
                // least one character wide.
                if (name.length()==0)
                    name = " ";
                text.append(name);

                StringSpanInfo textSpan = new StringSpanInfo(link, name);
                text.setSpan(textSpan, urlStart, urlStart + name.length(), 0);
            }
        }

        Uri avatarUri = fromUser==null ? null : fromUser.getPicture(account);
        // The sender's picture is preferred; the post's "icon" is used only when there is no
        // sender or no picture.
        String avatarUrl = avatarUri!=null ? avatarUri.toString() : postImage;

        // A post with no "from" object has no sender name.
        String fullName = fromUser==null ? null : fromUser.name;
        // When the sender has no "name", the first and last names are joined with a space.
        if (fromUser!=null && TextUtils.isEmpty(fullName))
            fullName = fromUser.first_name+" "+fromUser.last_name;

        builder.setCreateDate(createdTime==null ? 0 : createdTime.getTime());
        builder.setType(isComment ? TouitFacebook.TOUIT_FB_COMMENT : TouitFacebook.TOUIT_FB_HOME);
        // A post with neither message nor link leaves the text unset rather than empty.
        if (!TextUtils.isEmpty(text))
            builder.setText(StringUrlSpan.fromSpannable(text));
        if (fromUser != null)
            builder.setSender(SocialApi.createUser(FacebookNetwork.class, fromUser.id, fullName, null, avatarUrl, 0L));
        if (application != null) {
            builder.setAppSource(application.name);
        }
        // The geolocation needs both coordinates; the name is "city, country", or whichever one is
        // present, and is left unset when both are empty.
        if (place != null && place.location != null) {
            if (place.location.latitude != null && place.location.longitude != null) {
                GeoLocation geo = new GeoLocation(place.location.latitude, place.location.longitude);
                builder.setGeoLocation(geo);
            }
            StringBuilder locationName = new StringBuilder();
            if (!TextUtils.isEmpty(place.location.city)) {
                locationName.append(place.location.city);
            }
            if (!TextUtils.isEmpty(place.location.country)) {
                if (locationName.length() != 0) {
                    locationName.append(", ");
                }
                locationName.append(place.location.country);
            }

            if (locationName.length() != 0) {
                builder.setLocationName(locationName.toString());
            }
        }
        return builder.build();
    }
}
