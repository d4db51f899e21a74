/*
 * Turns one tweet object from a Gson JsonReader stream into a TouitTweet for a given account, and
 * turns a tweet's text plus its entity lists into a spanned StringUrlSpan. readTweetBuilder reads
 * the object field by field and calls itself for nested retweeted, extended and quoted statuses,
 * gathering entities into the builder. It then lets a retweeted status take the wrapper's place,
 * sets the mention type and builds the text through buildEntitySpan. buildEntitySpan turns entity
 * code-point offsets into char indices with codePointToCharIndex before it sets spans. The account
 * given to the constructor is shared by every tweet read and is used for the mention check and for
 * link expansion.
 */
package com.galdenix.twitter;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;

import co.tophe.gson.ReadOnlyTypeAdapter;
import co.tophe.utils.DateUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.AppSourceParser;
import com.bridatra.socialapi.DateUtil;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.HtmlEntities;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.shortened.Expander;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.helpers.LeadingMentionStripper;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TweetJsonAdapter extends ReadOnlyTypeAdapter<TouitTweet> {

    /**
     * Set on every builder this adapter creates, compared with senders and mentions to choose the
     * tweet type, and passed on to link expansion.
     */
    protected final TwitterAccount account;

    @Override
    public TouitTweet read(final JsonReader in) throws IOException {
        return readTweet(in);
    }

    /**
     * Package-private, so only code in com.galdenix.twitter can create this adapter.
     */
    TweetJsonAdapter(TwitterAccount account) {
        this.account = account;
    }

    /**
     * Converts a code-point position into a char index by counting code points in text[0, last)
     * and widening the window until it holds at least offset code points, then stepping back by
     * the excess. Example: text "😀ab", last 2, offset 2: chars 0..2 hold 1 code point, so last
     * grows by (2-1)*2 to 4; chars 0..4 hold 3 code points, and 4-(3-2) gives 3, the char index of
     * "b". If the string is too short, codePointCount throws IndexOutOfBoundsException, which
     * buildEntitySpan catches.
     */
    private static int codePointToCharIndex(String text, int last, int offset) {
        int count;
        while (last != 0) {
            count = text.codePointCount(0, last);
            if (count >= offset)
                return last - (count - offset);
            // Each char above the code-point count marks a surrogate pair in the window, so the
            // window grows by twice that difference before counting again.
            last += (last - count) * 2;
        }
        // Reached only when last is zero, which maps position 0 to char 0.
        return 0;
    }

    /**
     * offset is subtracted from every entity index, so a caller that removed leading chars from
     * text passes their count, and entities that end before it are dropped. Null lists are treated
     * as empty. Spans are set in a fixed order: mentions, hashtags, URLs, videos, media. The media
     * pass then skips any range that already holds a StringSpanInfo.
     */
    public static StringUrlSpan buildEntitySpan(String text, Collection<UserSummary> usersEntities, Collection<HashtagEntity> hashtagEntities,
            Collection<UrlEntity> urlEntities, Collection<MediaEntity> mediaEntities, Collection<VideoEntity> extendedEntities, TwitterAccount account,
            int offset) {
        if (urlEntities == null)
            urlEntities = Collections.emptyList();
        if (hashtagEntities == null)
            hashtagEntities = Collections.emptyList();
        if (usersEntities == null)
            usersEntities = Collections.emptyList();
        if (mediaEntities == null)
            mediaEntities = Collections.emptyList();
        if (extendedEntities == null)
            extendedEntities = Collections.emptyList();

        // With no entities at all, only HTML entities are decoded and the text comes back without
        // spans or expansion.
        if (urlEntities.isEmpty() && hashtagEntities.isEmpty() && usersEntities.isEmpty() && mediaEntities.isEmpty() && extendedEntities.isEmpty()) {
            return new StringUrlSpan(HtmlEntities.decode(text), null);
        }

        SpannableStringBuilder spIndexed = new SpannableStringBuilder(text);
        try {
            if (usersEntities != null) {
                for (UserSummary mention : usersEntities) {
                    // s and e are the entity's code-point bounds after the shift. The end char is
                    // the converted start plus the length e - s. Example: offset 10 and an entity
                    // at 12..20 in ASCII text give s 2, e 10, and a span over chars 2..10.
                    int s = mention.getStart() - offset;
                    int e = mention.getEnd() - offset;
                    // An entity that ends before offset lay inside the removed prefix and gets no
                    // span.
                    if (e >= 0) {
                        final int start = codePointToCharIndex(text, s, s);
                        // highlight
                        String userTag = mention.user.getUserName();
                        // The span's URL is the mentioned user's name, not a web address.
                        spIndexed.setSpan(new URLSpan(userTag), start, (e + start) - s, 0);
                    }
                }
            }
            if (hashtagEntities != null) {
                for (HashtagEntity hashtag : hashtagEntities) {
                    int s = hashtag.getStart() - offset;
                    int e = hashtag.getEnd() - offset;
                    if (e >= 0) {
                        final int start = codePointToCharIndex(text, s, s);
                        // highlight
                        String hashtagUrl = "#" + hashtag.getHashtag();
                        spIndexed.setSpan(new URLSpan(hashtagUrl), start, (e + start) - s, 0);
                    }
                }
            }
            if (urlEntities != null) {
                for (UrlEntity url : urlEntities) {
                    boolean isMedia = false;
                    // A URL entity whose short URL equals any media entity's URL is skipped here,
                    // so the media pass below can claim that range.
                    if (mediaEntities != null) {
                        // URLs that are also media entities are highlighted with the media
                        for (MediaEntity media : mediaEntities) {
                            if (media.getURL().equals(url.getURL())) {
                                isMedia = true;
                                break;
                            }
                        }
                    }
                    if (!isMedia) {
                        String actualUrl = url.getExpandedURL();
                        {
                            int s = url.getStart() - offset;
                            int e = url.getEnd() - offset;
                            if (e >= 0) {
                                final int start = codePointToCharIndex(text, s, s);
                                // highlight
                                if (url.getExpandedURL() == null) {
                                    if (url.getURL() != null)
                                        spIndexed.setSpan(new StringSpanInfo(url.getURL(), url.getDisplayURL()), start, (e + start) - s, 0);
                                } else if (url.getURL() == null)
                                    spIndexed.setSpan(new StringSpanInfo(url.getExpandedURL(), url.getDisplayURL()), start, (e + start) - s, 0);
                                else {
                                    String twitterUrl = url.getDisplayURL();
                                    spIndexed.setSpan(new StringSpanInfo(url.getExpandedURL(), twitterUrl, url.getURL(), actualUrl), start, (e + start) - s, 0);
                                }
                            }
                        }
                    }
                }
            }
            // Videos are handled before plain media, so the span check in the media pass sees
            // ranges already taken by videos.
            if (extendedEntities != null) {
                for (VideoEntity video : extendedEntities) {
                    int s = video.getStart() - offset;
                    int e = video.getEnd() - offset;
                    if (e >= 0) {
                        final int start = codePointToCharIndex(text, s, s);
                        // highlight
                        if (video.getExpandedURL() == null) {
                            if (video.getURL() != null)
                                spIndexed.setSpan(new StringSpanInfo(video.getExpandedURL(), video.getDisplayURL()), start, (e + start) - s, 0);
                        } else if (video.getURL() == null)
                            spIndexed.setSpan(new StringSpanInfo(video.getMediaURL(), video.getDisplayURL()), start, (e + start) - s, 0);
                        else {
                            // The best variant URL is added only when the video has variants,
                            // otherwise null.
                            spIndexed.setSpan(new StringSpanInfo(video.getMediaURL(), video.getDisplayURL(), video.getExpandedURL(), video.hasVariants() ? video
                                    .getBestVariansUrl() : null), start, (e + start) - s, 0);
                        }
                    }
                }
            }
            if (mediaEntities != null) {
                for (MediaEntity media : mediaEntities) {
                    int s = media.getStart() - offset;
                    int e = media.getEnd() - offset;
                    if (e >= 0) {
                        final int start = codePointToCharIndex(text, s, s);
                        // highlight
                        Object[] spans = spIndexed.getSpans(start, (e + start) - s, StringSpanInfo.class);
                        if (media.getExpandedURL() == null) {
                            if (media.getURL() != null && (spans == null || spans.length == 0))
                                spIndexed.setSpan(new StringSpanInfo(media.getExpandedURL(), media.getDisplayURL()), start, (e + start) - s, 0);
                        } else if (media.getURL() == null) {
                            if (spans == null || spans.length == 0)
                                spIndexed.setSpan(new StringSpanInfo(media.getMediaURL(), media.getDisplayURL()), start, (e + start) - s, 0);
                        } else if (spans == null || spans.length == 0)
                            spIndexed.setSpan(new StringSpanInfo(media.getMediaURL(), media.getDisplayURL(), media.getExpandedURL(),
                                    media.hasVariants() ? media.getBestVariansUrl() : null), start, (e + start) - s, 0);
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // An out-of-range index, from a span or from codePointToCharIndex, stops span setting.
            // Spans set before the failure are kept, and the text and the entity lists are logged.
            StringBuilder log = new StringBuilder();
            log.append("failed with entities in ").append(text).append(' ').append(e.getMessage()).append('\n');
            if (usersEntities != null)
                log.append(usersEntities);
            if (hashtagEntities != null)
                log.append(hashtagEntities);
            if (urlEntities != null)
                log.append(urlEntities);
            if (mediaEntities != null)
                log.append(mediaEntities);
            AppLogger.getInstance().e("PlumeSocial", log.toString());
        }

        // HTML entities are decoded on the spanned builder only after all spans are placed. The
        // result is then converted and its links expanded for the account.
        return Expander.getExpandedText(account, StringUrlSpan.fromSpannable(StringUrlSpan.decodeEntities(spIndexed)));
    }

    /**
     * Returns epoch milliseconds, or 0 when neither the fixed pattern nor the general parser can
     * read the string.
     */
    protected static long parseTwitterDate(final String dateStr) {
        Date creationTime = DateUtil.getDate("EEE MMM d HH:mm:ss +0000 yyyy", dateStr, true);

        if (creationTime == null) {
            try {
                // Fallback parser. A null result makes getTime throw, which the catch logs, so 0
                // is returned.
                creationTime = DateUtils.parseDate(dateStr);
                return creationTime.getTime();
            } catch (Exception e) {
                AppLogger.getInstance().w("PlumeSocial", "Unexpected Twitter date format(" + dateStr + ")", e);
            }
        }

        return creationTime != null ? creationTime.getTime() : 0;
    }

    /**
     * Builds only the top-level builder. Nested statuses are merged or stored inside
     * readTweetBuilder.
     */
    public TouitTweet readTweet(final JsonReader in) throws IOException {
        return readTweetBuilder(in).build();
    }

    /**
     * Returns the builder rather than a tweet, so the recursive calls for retweeted and extended
     * statuses can be merged before building. Nothing is read unless the next token begins an
     * object.
     */
    protected TouitTweet.Builder readTweetBuilder(final JsonReader in) throws IOException {
        TouitTweet.Builder tweetBuilder = new TouitTweet.Builder();
        tweetBuilder.setAccount(account);

        String text = null;
        // Set only when a retweeted_status key is present. After the loop it replaces the outer
        // builder.
        TouitTweet.Builder rtSourceBuilder = null;
        // Set only when an extended_tweet key is present. Its full_text and entity lists then take
        // priority for the displayed text.
        TouitTweet.Builder extendedBuilder = null;
        if (in.peek().equals(JsonToken.BEGIN_OBJECT)) {
            in.beginObject();

            // Keys may arrive in any order. Unknown keys are skipped so the reader stays aligned
            // with the stream.
            while (!in.peek().equals(JsonToken.END_OBJECT)) {
                if (in.peek().equals(JsonToken.NAME)) {
                    final String name = in.nextName();
                    if (name.equals("retweeted_status")) {
                        // The nested call fully builds the inner status, including its own text
                        // spans and type, before it is merged below.
                        rtSourceBuilder = readTweetBuilder(in);
                    } else if (name.equals("created_at")) {
                        final long creationTime = parseTwitterDate(in.nextString());
                        tweetBuilder.setCreateDate(creationTime);
                    } else if (name.equals("user")) {
                        final UserTwitterFull user = UserTwitterFullAdapter.INSTANCE.parseUser(in);
                        if (user != null) {
                            tweetBuilder.setSender(user);
                            // Only the "user" key sets the link color from the profile. "sender"
                            // and "recipient" fill the sender and the DM recipient.
                            tweetBuilder.setColorLink(user.getProfileLinkColor());
                        }
                    } else if (name.equals("sender")) {
                        final UserTwitterFull user = UserTwitterFullAdapter.INSTANCE.parseUser(in);
                        if (user != null) {
                            tweetBuilder.setSender(user);
                        }
                    } else if (name.equals("recipient")) {
                        final UserTwitterFull user = UserTwitterFullAdapter.INSTANCE.parseUser(in);
                        if (user != null) {
                            tweetBuilder.setDMRecipient(user);
                        }
                    } else if (name.equals("id")) {
                        tweetBuilder.setId(TweetId.fromId(in.nextLong()));
                    } else if (name.equals("favorited")) {
                        tweetBuilder.setFavorite(in.nextBoolean());
                    } else if (name.equals("source")) {
                        tweetBuilder.setAppSource(AppSourceParser.toAppSource(AppSourceParser.parse(in.nextString())));
                    } else if (name.equals("display_text_range")) {
                        // display_text_range is read as exactly two ints, start then end.
                        in.beginArray();
                        final int start = in.nextInt();
                        final int end = in.nextInt();
                        in.endArray();
                        tweetBuilder.setDisplayTextRange(start, end);
                    } else if (name.equals("extended_tweet")) {
                        // The nested object is parsed by this same method. Its full_text, when
                        // present, replaces text for both the variable and the outer builder.
                        extendedBuilder = readTweetBuilder(in);
                        if (extendedBuilder.full_text != null) {
                            text = extendedBuilder.full_text;
                            tweetBuilder.full_text = extendedBuilder.full_text;
                        }
                    } else if (name.equals("text")) {
                        text = in.nextString();
                    } else if (name.equals("full_text")) {
                        text = in.nextString();
                        tweetBuilder.full_text = text;
                    } else if (name.equals("in_reply_to_status_id_str")) {
                        final String replyIdStr = TwitterClient.readNullableString(in);
                        // A null or empty id string leaves no reply id. That reply id later
                        // decides whether leading mentions are stripped.
                        if (!TextUtils.isEmpty(replyIdStr))
                            tweetBuilder.setReplyId(TweetId.fromId(Long.parseLong(replyIdStr)));
                    } else if (name.equals("in_reply_to_screen_name")) {
                        final String replySender = TwitterClient.readNullableString(in);
                        if (!TextUtils.isEmpty(replySender))
                            tweetBuilder.setReplySender(replySender);
                    } else if (name.equals("quoted_status_id_str")) {
                        final String quoteId = TwitterClient.readNullableString(in);
                        tweetBuilder.setQuotedStatusId(Long.parseLong(quoteId));
                    } else if (name.equals("quoted_status")) {
                        // The quoted status is built and handed to the database asynchronously.
                        // The tweet itself keeps only the id from quoted_status_id_str.
                        final TouitTweet.Builder quotedBuilder = readTweetBuilder(in);
                        final TouitTweet quotedTweet = quotedBuilder.build();
                        TouitDatabase.getInstance().addTouitAsync(quotedTweet, true);
                    } else if (name.equals("coordinates")) {
                        if (!in.peek().equals(JsonToken.NULL)) {

                            in.beginObject();

                            // Missing values stay 0.0. Values after the second are skipped.
                            double[] arr = new double[2];

                            while (!in.peek().equals(JsonToken.END_OBJECT)) {
                                if (in.peek().equals(JsonToken.NAME)) {
                                    final String coorName = in.nextName();
                                    if (coorName.equals("coordinates")) {
                                        in.beginArray();
                                        int i = 0;
                                        while (in.hasNext()) {
                                            if (i++ < 2)
                                                arr[i - 1] = in.nextDouble();
                                            else
                                                in.skipValue();
                                        }
                                        in.endArray();
                                        // The second array value is passed first, so the stored
                                        // location swaps the JSON order.
                                        tweetBuilder.setGeoLocation(new GeoLocation(arr[1], arr[0]));
                                    } else {
                                        in.skipValue();
                                    }
                                }
                            }
                            in.endObject();
                        } else {
                            in.skipValue();
                        }
                    } else if (name.equals("place")) {
                        if (!in.peek().equals(JsonToken.NULL)) {
                            in.beginObject();

                            String fullname = null;
                            String placename = null;

                            while (!in.peek().equals(JsonToken.END_OBJECT)) {
                                if (in.peek().equals(JsonToken.NAME)) {
                                    final String coorName = in.nextName();
                                    if (coorName.equals("full_name")) {
                                        fullname = TwitterClient.readNullableString(in);
                                    } else if (coorName.equals("name")) {
                                        placename = TwitterClient.readNullableString(in);
                                    } else {
                                        in.skipValue();
                                    }
                                }
                            }

                            // full_name is preferred. name is used only when full_name is null or
                            // empty.
                            if (!TextUtils.isEmpty(fullname)) {
                                tweetBuilder.setLocationName(fullname);
                            } else if (!TextUtils.isEmpty(placename)) {
                                tweetBuilder.setLocationName(placename);
                            }

                            in.endObject();
                        } else {
                            in.skipValue();
                        }
                    } else if (name.equals("retweet_count")) {
                        tweetBuilder.setRetweetCount(in.nextInt());
                    } else if (name.equals("favorite_count")) {
                        tweetBuilder.setFavoriteCount(in.nextInt());
                    } else if (name.equals("extended_entities")) {
                        // Each array element's braces are opened and closed here, so
                        // VideoEntity.parse must read only the fields in between. The same holds
                        // for the four entity parsers below.
                        in.beginObject();
                        while (!in.peek().equals(JsonToken.END_OBJECT)) {
                            if (in.peek().equals(JsonToken.NAME)) {
                                final String entityName = in.nextName();
                                if (entityName.equals("media")) {
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        tweetBuilder.addExtenedMediaEntity(VideoEntity.parse(in));
                                        in.endObject();
                                    }
                                    in.endArray();
                                } else {
                                    in.skipValue();
                                }
                            }
                        }
                        in.endObject();
                    } else if (name.equals("entities")) {
                        // The url, hashtag, mention and media lists collected here are used for
                        // the text only when the tweet has no extended_tweet.
                        in.beginObject();
                        while (!in.peek().equals(JsonToken.END_OBJECT)) {
                            if (in.peek().equals(JsonToken.NAME)) {
                                final String entityName = in.nextName();
                                if (entityName.equals("urls")) {
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        tweetBuilder.addUrlUrl(UrlEntity.fromJsonStream(in));
                                        in.endObject();
                                    }
                                    in.endArray();
                                } else if (entityName.equals("hashtags")) {
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        tweetBuilder.addHashtagEntity(HashtagEntity.fromJsonStream(in));
                                        in.endObject();
                                    }
                                    in.endArray();
                                } else if (entityName.equals("user_mentions")) {
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        tweetBuilder.addMentiionEntity(UserSummary.parse(in));
                                        in.endObject();
                                    }
                                    in.endArray();
                                } else if (entityName.equals("media")) {
                                    in.beginArray();
                                    while (in.hasNext()) {
                                        in.beginObject();
                                        tweetBuilder.addMediaEntity(MediaEntity.fromJsonStream(in));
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
                        // Unhandled keys are skipped whole, including nested objects and arrays.
                        in.skipValue();
                    }
                }
            }
            in.endObject();
        }

        // The retweeted status becomes the result, taking the wrapper's creation date (when
        // non-zero) and its sender as retweeter.
        if (rtSourceBuilder != null) {
            if (0 != tweetBuilder.getCreateDate())
                rtSourceBuilder.setCreateDate(tweetBuilder.getCreateDate());
            final UserTwitterFull sender = (UserTwitterFull) tweetBuilder.getSender();
            if (sender != null)
                rtSourceBuilder.setRetweeter(sender);
            final TweetId rtid = (TweetId) tweetBuilder.getId();
            if (rtid != null) {
                // The inner status's own id moves to the retweet id, and the wrapper's id becomes
                // the tweet id. Example: wrapper 200 around status 100 gives id 200 and retweet id
                // 100.
                rtSourceBuilder.setRetweetId(Long.parseLong(rtSourceBuilder.getId().getString()));
                rtSourceBuilder.setId(rtid);
            }
            // the retweeted status replaces the wrapping tweet
            tweetBuilder = rtSourceBuilder;
        }

        // TOUIT_MENTION is given to retweets by the account user and to tweets that mention the
        // account user; everything else is TOUIT_NORMAL.
        if (rtSourceBuilder != null && account.getUser().equals(tweetBuilder.getSender())) {
            tweetBuilder.setType(TouitTweet.TOUIT_MENTION);
        } else {
            // Compares the account user with the user of each mention on the builder. Null entries
            // are skipped, and one match is enough.
            boolean isMention = false;
            Collection<UserSummary> mentions = tweetBuilder.getMentionUrls();
            final User<TwitterNetwork> user = account.getUser();
            for (final UserSummary mention : mentions) {
                if (mention != null && user.equals(mention.user)) {
                    isMention = true;
                    break;
                }
            }
            tweetBuilder.setType(isMention ? TouitTweet.TOUIT_MENTION : TouitTweet.TOUIT_NORMAL);
        }

        if (extendedBuilder != null) {
            // Gives the nested extended builder the same id as the final tweet.
            extendedBuilder.setId(tweetBuilder.getId());
        }

        // Retweets skip this block because the recursive call already built the inner status's
        // text.
        if (rtSourceBuilder == null) {
            LeadingMentionStripper mentionsRemover = null;
            // replies get their leading mentions stripped from the displayed text
            int offset = 0;
            if (tweetBuilder.getReplyId() != null) {
                mentionsRemover = new LeadingMentionStripper();
                // Stripping uses the extended full_text when one was read, limited by the display
                // range and the mention entities.
                final CharSequence stripped = mentionsRemover.stripLeadingMentions(extendedBuilder == null ? text : extendedBuilder.full_text,
                        tweetBuilder.getDisplayTextRange(), tweetBuilder.getMentionUrls());
                text = String.valueOf(stripped);
                // The stripped length becomes the offset, so entity indices counted on the full
                // text land on the shortened text.
                offset += mentionsRemover.mentionLength;
            } else if (extendedBuilder != null) {
                text = extendedBuilder.full_text;
            }

            // Entity lists come from the extended builder when it exists, because their indices
            // refer to full_text rather than the short text.
            final StringUrlSpan spannedText = buildEntitySpan(text.trim(), extendedBuilder == null ? tweetBuilder.getMentionUrls() : extendedBuilder.getMentionUrls(),
                    extendedBuilder == null ? tweetBuilder.getHashtagUrls() : extendedBuilder.getHashtagUrls(),
                    extendedBuilder == null ? tweetBuilder.getUrlsUrls() : extendedBuilder.getUrlsUrls(),
                    extendedBuilder == null ? tweetBuilder.getMediaUrls() : extendedBuilder.getMediaUrls(),
                    extendedBuilder == null ? tweetBuilder.getExtendedMediaUrls() : extendedBuilder.getExtendedMediaUrls(), account, offset);
            // Holds the stripped leading mentions for replies, null otherwise.
            spannedText.extras = mentionsRemover != null ? mentionsRemover.mentions : null;
            tweetBuilder.setText(spannedText);
        }
        return tweetBuilder;
    }
}
