package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.style.URLSpan;

import androidx.core.util.DebugUtils;

import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringSpanInfo;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitBuilderFactory;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.HashtagEntity;
import com.galdenix.twitter.MediaEntity;
import com.galdenix.twitter.UrlEntity;
import com.galdenix.twitter.UserSummary;
import com.galdenix.twitter.UserTwitterFull;
import com.galdenix.twitter.VideoEntity;

import java.util.ArrayList;
import java.util.List;

public class TouitTweet extends TimeStampedTouit<TwitterNetwork> {

    public static final int TOUIT_NORMAL = 1;
    public static final int TOUIT_MENTION = 2;
    public static final int TOUIT_DIRECT = 3;

    private final int color_link;

    public boolean is_favorite;
    private final boolean is_protected;

    private final TweetId replytoId;
    private final String inreplyto;

    private final User<TwitterNetwork> retweeter;

    private final TweetId retweetId;

    private final User<TwitterNetwork> recipient;
    private final int retweetCount;
    private final int favoriteCount;
    private final long quotedStatusId;

    private TweetId lastReadId;

    private TouitTweet(User<TwitterNetwork> account, User<TwitterNetwork> sender, int type, TweetId id, long date, StringUrlSpan text, String appSource, GeoLocation location, String place,
                       boolean is_protected, boolean is_favorite, int color_link, TweetId replytoId, String inreplyto,
                       User<TwitterNetwork> retweeter, TweetId retweetId, User<TwitterNetwork> recipient, TweetId lastReadId,
                       boolean isTransient, int retweetCount, int favoriteCount, long quotedStatusId, boolean isGone) {
        super(account, sender, type, id, date, text, appSource, location, place, isTransient);
        this.is_protected = is_protected;
        this.is_favorite = is_favorite;
        this.color_link = color_link;
        this.replytoId = replytoId;
        this.inreplyto = inreplyto;
        this.retweeter = retweeter;
        this.retweetCount = retweetCount;
        this.favoriteCount = favoriteCount;
        // A retweet id equal to the tweet's own id, or one that is -1 or 0, is stored as null, so
        // a non-null retweetId always differs from the id and is valid.
        this.retweetId = (id.equals(retweetId) || (retweetId!=null && retweetId.isInvalid())) ? null :retweetId;
        this.recipient = recipient;
        this.lastReadId = lastReadId;
        this.quotedStatusId = quotedStatusId;
        this.isGone = isGone;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the superclass
     * part; reordering either side corrupts every later field.
     */
    private TouitTweet(Parcel source) {
        super(source);
        color_link = source.readInt();
        is_favorite = source.readInt()!=0;
        is_protected = source.readInt()!=0;
        inreplyto = source.readString();
        ClassLoader classLoader = getClass().getClassLoader();
        replytoId = source.readParcelable(classLoader);
        retweeter = source.readParcelable(classLoader);
        retweetId = source.readParcelable(classLoader);
        recipient = source.readParcelable(classLoader);
        lastReadId = source.readParcelable(classLoader);
        retweetCount = (source.readInt());
        favoriteCount = source.readInt();
        quotedStatusId = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(color_link);
        dest.writeInt(is_favorite ? 1 : 0);
        dest.writeInt(is_protected ? 1 : 0);
        dest.writeString(inreplyto);
        dest.writeParcelable(replytoId, 0);
        dest.writeParcelable(retweeter, 0);
        dest.writeParcelable(retweetId, 0);
        dest.writeParcelable(recipient, 0);
        dest.writeParcelable(lastReadId, 0);
        dest.writeInt(retweetCount);
        dest.writeInt(favoriteCount);
        dest.writeLong(quotedStatusId);
    }

    public static final Parcelable.Creator<TouitTweet> CREATOR = new Parcelable.Creator<TouitTweet>() {
        @Override
        public TouitTweet createFromParcel(Parcel source) {
            return new TouitTweet(source);
        }

        @Override
        public TouitTweet[] newArray(int size) {
            return new TouitTweet[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // The cast below relies on the superclass equals rejecting objects that are not of a
        // matching type.
        if (!super.equals(o)) return false;

        TouitTweet that = (TouitTweet) o;
        // Two tweets with the same id are equal whatever their retweeters; otherwise both must
        // share the same retweeter, or both have none.
        if (getId().equals(that.getId()))
            return true;

        if (retweeter != null || that.retweeter != null) {
            if (retweeter==null || !retweeter.equals(that.retweeter))
                return false;
        }

        return true;
    }

    @Override
    public TweetId getId() {
        return (TweetId) mId;
    }

    public User<TwitterNetwork> getRetweeter() {
        return retweeter;
    }

    @Override
    public boolean isPrivate() {
        return getType()==TOUIT_DIRECT;
    }

    public static Builder createFromTweet(TouitTweet tweet) {
        // Copies every field into a new builder so a changed copy can be built; the retweet id is
        // set only when present, because setRetweetId takes a primitive long.
        Builder builder = new Builder(tweet.getReceiverAccount(), tweet.getType(), tweet.getLongId());
        builder.setAppSource(tweet.getAppSource());
        builder.setColorLink(tweet.getColor_link());
        builder.setCreateDate(tweet.getDate());
        builder.setFavorite(tweet.isFavorite());
        builder.setGeoLocation(tweet.getGeoLocation());
        builder.setLocationName(tweet.getPlace());
        builder.setProtected(tweet.isProtected());
        builder.setReplyId(tweet.getReplyto());
        builder.setReplySender(tweet.getInreplyto());
        builder.setRetweeter(tweet.getRetweeter());
        if (tweet.retweetId!=null)
            builder.setRetweetId(tweet.retweetId.id);
        builder.setSender(tweet.getSender());
        builder.setText(tweet.getDisplayText());
        builder.setDMRecipient(tweet.getDMRecipient());
        builder.setLastReadId(tweet.lastReadId==null ? null : tweet.lastReadId.getString());
        builder.setRetweetCount(tweet.getRetweetCount());
        builder.setFavoriteCount(tweet.getFavoriteCount());
        builder.setQuotedStatusId(tweet.quotedStatusId);
        builder.setDisplayTextRange(tweet.getDisplayTextRange());
        builder.setMentions(tweet.mentions);
        return builder;
    }

    @Override
    public TouitBuilderFactory<TwitterNetwork> getTouitPool() {
        // A new pool is returned on every call.
        return new TwitterTouitPool();
    }

    public int getColor_link() {
        return color_link;
    }

    public void setLastReadId(TweetId touitId) {
        this.lastReadId = touitId;
    }

    public TweetId getReplyto() {
        return replytoId;
    }

    public String getInreplyto() {
        return inreplyto;
    }

    public boolean isFavorite() {
        return is_favorite;
    }

    public boolean isProtected() {
        return is_protected;
    }

    public long getLongId() {
        return getId().id;
    }

    public TweetId getRetweetId() {
        return retweetId;
    }

    public User<TwitterNetwork> getDMRecipient() {
        return recipient;
    }

    /**
     * @return the other user of the direct message conversation, seen from the receiving account
     */
    public User<TwitterNetwork> getConversationUser() {
        return getSender().equals(getReceiverAccount()) ? recipient : getSender();
    }

    public int getRetweetCount() {
        return retweetCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public long getQuotedStatusId() {
        return quotedStatusId;
    }

    @Override
    public boolean isOurOwn() {
        // A tweet we retweeted counts as our own, as does one we sent.
        return super.isOurOwn() || getReceiverAccount().equals(retweeter);
    }

    /**
     * Only direct messages can be unread; every other type reports false.
     */
    @Override
    public boolean isUnread() {
        if (getType()!=TOUIT_DIRECT)
            return false;

        // a direct message is unread when it's newer than the last read one and not sent by us
        return (lastReadId==null || lastReadId.compareTo(mId)<0) && !isOurOwn();
    }

    /**
     * True for a retweet shown without its own retweet id; such a tweet cannot be deleted.
     */
    private boolean originalRetweet() {
        if (getType()==TOUIT_DIRECT)
            return false;
        return getRetweeter() != null && getRetweetId()==null;
    }

    @Override
    public boolean canDelete() {
        if (originalRetweet())
            return false;
        // Direct messages can always be deleted, unlike other types, which defer to the
        // superclass.
        return super.canDelete() || getType()==TOUIT_DIRECT;
    }

    /**
     * Rebuilds the text with each link replaced by its label, or by its URL when the label is
     * empty or is a t.co short link. For "see x.co/a now" with label "x.co/a", the result is
     * unchanged.
     */
    @Override
    public String getLinkText() {
        if (TextUtils.isEmpty(text))
            return "";

        StringBuilder sb = new StringBuilder();
        int offset = 0;
        try {
            URLSpan[] allLinks = text.getSpans(0, text.length(), URLSpan.class);
            StringSpanInfo stringSpanInfo;
            for (int i = 0; i < allLinks.length; i++ ) {
                int linkStart = text.getSpanStart(allLinks[i]);
                int linkEnd = text.getSpanEnd(allLinks[i]);
                // A span that starts at or before the current offset overlaps the previous one and
                // is skipped.
                if (offset>=linkStart)
                    continue;
                sb.append(text.subSequence(offset, linkStart));
                offset = linkEnd;
                if (allLinks[i] instanceof StringSpanInfo
                        && !TextUtils.isEmpty((stringSpanInfo=(StringSpanInfo) allLinks[i]).label)
                        && !stringSpanInfo.label.contains("//t.co/")) {
                    sb.append(stringSpanInfo.label);
                } else {
                    sb.append(allLinks[i].getURL());
                }
            }
        } catch (Throwable t) {
            // On any failure the text gathered so far is kept and the rest is appended unchanged
            // from the current offset.
            AppLogger.getInstance().d("PlumeSocial", "failed to get links from "+text, t);
        }
        return sb.append(text.subSequence(offset, text.length())).toString();
    }

    @Override
    public boolean canReplace(TimeStampedTouit touit) {
        // Replacement needs the same id and the same type, so a mention and a timeline copy of one
        // tweet do not replace each other.
        if (this == touit) return true;
        if (touit == null) return false;
        return mId.equals(touit.getId()) && getType()==touit.getType();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(64);
        DebugUtils.buildShortClassTag(this, result);
        result.append(' ').append(getType()).append(':').append(getId() == null ? null : getId().getString()).append(':').append(getDate()).append(':');
        if (recipient!=null)
            result.append(recipient).append(' ');
        result.append(getText());
        result.append('}');
        return result.toString();
    }

    public static class Builder extends TimeStampedTouit.Builder<TwitterNetwork> {

        public Builder() {
        }

        public Builder(User<TwitterNetwork> account, int type, long id) {
            super(account, type, TweetId.fromId(id));
        }

        private boolean isProtected;
        private boolean isFavorite;
        private TweetId replyId;
        private TweetId unRetweetId;
        private String replyScreenName;
        private User<TwitterNetwork> retweeter;
        private User<TwitterNetwork> recipient;
        private int colorLink;
        private int retweetCount;
        private int favoriteCount;
        private long quotedStatusId;
        private TweetId lastReadId;
        public String full_text;

        ArrayList<UrlEntity> urlsUrls = new ArrayList<UrlEntity>();
        ArrayList<MediaEntity> mediaUrls = new ArrayList<MediaEntity>();
        ArrayList<VideoEntity> extendedMediaUrls = new ArrayList<VideoEntity>();
        ArrayList<UserSummary> mentionUrls = new ArrayList<UserSummary>();
        ArrayList<HashtagEntity> hashtagUrls = new ArrayList<HashtagEntity>();

        public ArrayList<UrlEntity> getUrlsUrls() {
            return urlsUrls;
        }
        public ArrayList<MediaEntity> getMediaUrls() {
            return mediaUrls;
        }
        public ArrayList<VideoEntity> getExtendedMediaUrls() {
            return extendedMediaUrls;
        }
        public ArrayList<UserSummary> getMentionUrls() {
            return mentionUrls;
        }
        public ArrayList<HashtagEntity> getHashtagUrls() {
            return hashtagUrls;
        }
        public void addUrlUrl(UrlEntity urlEntity) {
            this.urlsUrls.add(urlEntity);
        }
        public void addMediaEntity(MediaEntity mediaEntity) {
            this.mediaUrls.add(mediaEntity);
        }
        public void addExtenedMediaEntity(VideoEntity extendedMediaEntity) {
            this.extendedMediaUrls.add(extendedMediaEntity);
        }
        public void addMentiionEntity(UserSummary mentionEntity) {
            this.mentionUrls.add(mentionEntity);
        }
        public void addHashtagEntity(HashtagEntity hashtagEntity) {
            this.hashtagUrls.add(hashtagEntity);
        }

        /**
         * The list is kept as given, not copied, and must be an ArrayList or the cast fails.
         */
        public Builder setUrlEntities(List<UrlEntity> urlEntities) {
            this.urlsUrls = (ArrayList) urlEntities;
            return this;
        }
        public Builder setMediaEntities(List<MediaEntity> mediaEntities) {
            this.mediaUrls = (ArrayList) mediaEntities;
            return this;
        }

        public Builder setExtendedMediaEntities(List<VideoEntity> extendedMediaEntities) {
            this.extendedMediaUrls = (ArrayList) extendedMediaEntities;
            return this;
        }
        public Builder setMentionEntities(List<UserSummary> mentionEntities) {
            this.mentionUrls = (ArrayList) mentionEntities;
            return this;
        }

        public Builder setHashtagEntities(List<HashtagEntity> hashtagEntities) {
            this.hashtagUrls = (ArrayList) hashtagEntities;
            return this;
        }



        private static final String DEFAULT_SOURCE = "web";

        @Override
        public void reset() {
            super.reset();
            isProtected = false;
            isFavorite = false;
            replyId = null;
            unRetweetId = null;
            replyScreenName = null;
            retweeter = null;
            recipient = null;
            colorLink = 0;
            // Direct messages get no default source; other types default to "web". This reads
            // type, so it must run after super.reset().
            if (type != TOUIT_DIRECT)
                setAppSource(DEFAULT_SOURCE);
            else
                setAppSource(null);

            retweetCount = 0;
            favoriteCount = 0;
            quotedStatusId = 0;
        }

        public User getAcc() {
            return account;
        }

        public Builder setRetweetCount(int retweetCount) {
            this.retweetCount=retweetCount;
            return this;
        }

        public Builder setFavoriteCount(int favoriteCount) {
            this.favoriteCount=favoriteCount;
            return this;
        }
        public Builder setProtected(boolean isProtected) {
            this.isProtected =isProtected;
            return this;
        }
        public Builder setFavorite(boolean isFavorite) {
            this.isFavorite =isFavorite;
            return this;
        }
        public Builder setReplyId(TweetId replyId) {
            this.replyId =replyId;
            return this;
        }
        public Builder setColorLink(int linkColor) {
            this.colorLink =linkColor;
            return this;
        }
        public Builder setColorLink(String color) {
            this.colorLink = SocialApi.parseHexColor(color);
            return this;
        }
        public Builder setReplySender(String replyScreenName) {
            this.replyScreenName =replyScreenName;
            return this;
        }
        public User<TwitterNetwork> getRetweeter() {
            return retweeter;
        }
        public Builder setRetweeter(User<TwitterNetwork> retweeter) {
            this.retweeter =retweeter;
            return this;
        }
        public Builder setRetweetId(long retweetId) {
            this.unRetweetId = TweetId.fromId(retweetId);
            return this;
        }

        public Builder setLastReadId(String lastReadId) {
            // An empty or null string clears the last read id; a non-numeric string throws
            // NumberFormatException.
            this.lastReadId = TextUtils.isEmpty(lastReadId) ? null : TweetId.fromId(Long.parseLong(lastReadId));
            return this;
        }

        public Builder setDMRecipient(User<TwitterNetwork> recipient) {
            this.recipient = recipient;
            return this;
        }

        public Builder setQuotedStatusId(long quotedStatusId) {
            this.quotedStatusId = quotedStatusId;
            return this;
        }

        public TweetId getReplyId() {
            return replyId;
        }

        @Override
        public TouitTweet build() {
            // An empty source becomes "web" even for a direct message, overriding the null set by
            // reset.
            if (TextUtils.isEmpty(appSource))
                appSource = DEFAULT_SOURCE;
            if (text==null)
                text = StringUrlSpan.EMPTY;
            TouitTweet touitTweet = new TouitTweet(account, sender, type, (TweetId) id, date, text, appSource, location, place, isProtected, isFavorite, colorLink, replyId, replyScreenName, retweeter, unRetweetId, recipient, lastReadId, isTransient, retweetCount, favoriteCount, quotedStatusId, isGone);
            touitTweet.setDisplayTextRange(displayTextRange);
            // Explicit mentions win; otherwise they are built from the mention entities as
            // "@name;id" joined by "&&&", for example "@a;1&&&@b;2".
            if (mentions!=null) {
                touitTweet.setMentions(mentions);
            } else if (mentionUrls != null && !mentionUrls.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (UserSummary userSummary: mentionUrls) {
                    UserTwitterFull sender = userSummary.user;
                    if (sb.length()>0) {
                        sb.append("&&&");
                    }
                    sb.append("@" + sender.getScreenName());
                    sb.append(";");
                    sb.append(sender.getUserId());
                }

                touitTweet.setMentions(sb.toString());

            }

            return touitTweet;
        }


    }
}
