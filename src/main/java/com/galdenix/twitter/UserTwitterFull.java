/*
 * Full user profile that wraps a basic User and adds description, URL, location, counts, colours
 * and background data. Names, avatar, network, equals, hashCode and toString are answered by the
 * wrapped user, while the profile fields live here. UserTwitterFullBuilder collects field values,
 * then build() creates or registers the wrapped user before constructing the instance. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.galdenix.twitter;

import android.text.TextUtils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.bridatra.socialapi.ProfileColors;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.PeerCache;

@JsonAdapter(UserTwitterFullAdapter.class)
public class UserTwitterFull implements Parcelable, User<TwitterNetwork>, ProfileColors {

    /**
     * Not null on either construction path: the Parcel constructor throws on a null user, and
     * build() returns null instead of constructing an instance.
     */
    private final User<TwitterNetwork> user;

    /**
     * Kept separately from the wrapped user's id and settable later. A null id string becomes 0.
     */
    private long userId;
    public final StringUrlSpan descriptionSpan;
    public final String descriptionText;
    public final StringUrlSpan urlSpan;
    public final String urlText;
    public final String location;
    public final boolean following;
    private boolean verified;
    private boolean protectedAccount;
    public final int followersCount;
    public final int friendsCount;
    public final int statusesCount;
    public final int favouritesCount;
    final long createdTime;
    public final TouitTweet lastTweet;
    public final String backgroundImageUrl;
    public final boolean backgroundTile;
    public final String profileBannerUrl;

    private final int profileTextColor;
    private final int profileLinkColor;
    private final int profileBackgroundColor;

    /**
     * Stays -1 until setUpdateTime is called. It is not written to the parcel, so an unparcelled
     * copy starts at -1 again.
     */
    private long updateTime = -1;

    private UserTwitterFull(User<TwitterNetwork> user, String userId, StringUrlSpan descriptionSpan, String descriptionText, StringUrlSpan urlSpan, String urlText, String location, boolean following, boolean verified, boolean protectedAccount, int followersCount, int friendsCount, int statusesCount, int favouritesCount, int profileTextColor, int profileLinkColor, int profileBackgroundColor, long createdTime, TouitTweet lastTweet, String backgroundImageUrl, boolean backgroundTile, String profileBannerUrl) {
        this.user = user;
        // Long.parseLong throws NumberFormatException for an empty or non-numeric id.
        this.userId = userId==null ? 0 : Long.parseLong(userId);
        this.descriptionSpan = descriptionSpan;
        this.descriptionText = descriptionText;
        this.urlSpan = urlSpan;
        this.urlText = urlText;
        this.location = location;
        this.following = following;
        this.verified = verified;
        this.protectedAccount = protectedAccount;
        this.followersCount = followersCount;
        this.friendsCount = friendsCount;
        this.statusesCount = statusesCount;
        this.favouritesCount = favouritesCount;
        this.profileTextColor = profileTextColor;
        this.profileLinkColor = profileLinkColor;
        this.profileBackgroundColor = profileBackgroundColor;
        this.createdTime = createdTime;
        this.lastTweet = lastTweet;
        this.backgroundImageUrl = backgroundImageUrl;
        this.backgroundTile = backgroundTile;
        this.profileBannerUrl = profileBannerUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, 0);
        dest.writeLong(this.userId);
        dest.writeParcelable(descriptionSpan, 0);
        dest.writeString(descriptionText);
        dest.writeParcelable(urlSpan, 0);
        dest.writeString(urlText);
        dest.writeString(location);
        dest.writeInt(following ? 1:0);
        dest.writeInt(verified ? 1:0);
        dest.writeInt(protectedAccount ? 1:0);
        dest.writeInt(followersCount);
        dest.writeInt(friendsCount);
        dest.writeInt(statusesCount);
        dest.writeInt(favouritesCount);
        dest.writeInt(profileTextColor);
        dest.writeInt(profileLinkColor);
        dest.writeInt(profileBackgroundColor);
        dest.writeLong(createdTime);
        dest.writeParcelable(lastTweet, 0);
        dest.writeString(backgroundImageUrl);
        dest.writeInt(backgroundTile ? 1:0);
        dest.writeString(profileBannerUrl);
    }

    public static final Creator<UserTwitterFull> CREATOR = new Creator<UserTwitterFull>() {
        @Override
        public UserTwitterFull createFromParcel(Parcel in) {
            return new UserTwitterFull(in);
        }

        @Override
        public UserTwitterFull[] newArray(int size) {
            return new UserTwitterFull[size];
        }
    };

    private UserTwitterFull(Parcel in) {
        // The class's own loader is used to resolve the nested Parcelables: the user, the two
        // spans and the last tweet.
        ClassLoader classLoader = getClass().getClassLoader();
        this.user = in.readParcelable(classLoader);
        // A parcel without a user is rejected, because most methods below dereference user without
        // a check.
        if( this.user==null ) {
            throw new NullPointerException();
        }
        this.userId = in.readLong();
        this.descriptionSpan = in.readParcelable(classLoader);
        this.descriptionText = in.readString();
        this.urlSpan = in.readParcelable(classLoader);
        this.urlText = in.readString();
        this.location = in.readString();
        this.following = in.readInt()!=0;
        this.verified = in.readInt()!=0;
        this.protectedAccount = in.readInt()!=0;
        this.followersCount = in.readInt();
        this.friendsCount = in.readInt();
        this.statusesCount = in.readInt();
        this.favouritesCount = in.readInt();
        this.profileTextColor = in.readInt();
        this.profileLinkColor = in.readInt();
        this.profileBackgroundColor = in.readInt();
        this.createdTime = in.readLong();
        this.lastTweet = in.readParcelable(classLoader);
        this.backgroundImageUrl = in.readString();
        this.backgroundTile = in.readInt()!=0;
        this.profileBannerUrl = in.readString();
    }

    @Override
    public long getUserId() {
        return userId;
    }

    /**
     * setUserId, setVerified and setProtected change only this object's fields. The wrapped user
     * keeps the values it was given in build().
     */
    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public boolean isVerified() {
        return verified;
    }

    @Override
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    @Override
    public void setProtected(boolean isProtected) {
        this.protectedAccount = isProtected;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public boolean isProtected() {
        return protectedAccount;
    }

    @Override
    public int getProfileTextColor() {
        return profileTextColor;
    }

    @Override
    public int getProfileLinkColor() {
        return profileLinkColor;
    }

    @Override
    public int getProfileBackgroundColor() {
        return profileBackgroundColor;
    }

    /**
     * Cache time is not tracked here: this always returns 0, and setCachedTime discards its
     * argument.
     */
    @Override
    public long getCachedTime() {
        return 0;
    }

    @Override
    public void setCachedTime(long cachedTime) {

    }

    @Override
    public String getUserName() {
        return user.getUserName();
    }

    @Override
    public String getScreenName() {
        return user.getScreenName();
    }

    /**
     * Falls back to the screen name when the wrapped user has no display name.
     */
    @Override
    public String getDisplayName() {
        if( user.getDisplayName()!=null )
            return user.getDisplayName();
        return user.getScreenName();
    }

    @Override
    public String getPic(int size) {
        return user.getPic(size);
    }

    @Override
    public Class<TwitterNetwork> getNetworkClass() {
        return user.getNetworkClass();
    }

    /**
     * Unlike the other delegating methods, this one checks user for null before forwarding.
     */
    @Override
    public void setAvatar(String url) {
        if( this.user!=null )
            this.user.setAvatar(url);
    }

    /**
     * o is handed unchanged to the wrapped user's equals, so the result depends entirely on that
     * method. hashCode follows the same user, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        return user.equals(o);
    }

    @Override
    public int hashCode() {
        return user.hashCode();
    }

    @Override
    public String toString() {
        return user.toString();
    }

    /**
     * Mutable holder for every constructor argument. The colours start at 0, and the id arrives as
     * text.
     */
    static final class UserTwitterFullBuilder {
        String avatarUrl;
        String urlText;
        boolean verified;
        String userIdText;
        String descriptionText;
        String location;
        int followersCount;
        int statusesCount;
        String screenName;
        int friendsCount;
        int profileBackgroundColor = 0x00000000;
        boolean following;
        int favouritesCount;
        StringUrlSpan urlSpan;
        int profileTextColor = 0x00000000;
        int profileLinkColor = 0x00000000;
        StringUrlSpan descriptionSpan;
        String displayName;
        boolean protectedAccount;
        long createdTime;
        TouitTweet lastTweet;
        long cacheTime;
        String backgroundImageUrl;
        boolean backgroundTile;
        String profileBannerUrl;

        UserTwitterFullBuilder() {
        }

        final UserTwitterFull build() {
            User<TwitterNetwork> usr;
            // With a screen name, a UserTwitter is built directly, given the protected and
            // verified flags and the parsed id, and registered in PeerCache unless already cached.
            // Otherwise SocialApi.createUser builds the user from the remaining fields, including
            // cacheTime.
            if (!TextUtils.isEmpty(this.screenName)) {
                usr = new UserTwitter(this.screenName, this.displayName, this.avatarUrl);
                ((UserTwitter) usr).setProtected(this.protectedAccount);
                ((UserTwitter) usr).setVerified(this.verified);
                if (!TextUtils.isEmpty(this.userIdText)) {
                    // Long.valueOf throws NumberFormatException on a non-numeric id, and the same
                    // text is parsed again by the constructor.
                    usr.setUserId(Long.valueOf(this.userIdText));
                }
                PeerCache.getInstance().cacheUserIfMissing(usr);
            } else {
                usr = SocialApi.createUser(TwitterNetwork.class, this.screenName, this.displayName, this.userIdText, this.avatarUrl, this.cacheTime);
            }
            // When no user results, build() returns null rather than an instance with a missing
            // user.
            if (usr == null) {
                return null;
            }
            return new UserTwitterFull(usr, this.userIdText, this.descriptionSpan, this.descriptionText, this.urlSpan, this.urlText, this.location, this.following, this.verified, this.protectedAccount, this.followersCount, this.friendsCount, this.statusesCount, this.favouritesCount, this.profileTextColor, this.profileLinkColor, this.profileBackgroundColor, this.createdTime, this.lastTweet, this.backgroundImageUrl, this.backgroundTile, this.profileBannerUrl);
        }
    }
}
