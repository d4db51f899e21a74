/*
 * Represents a Facebook user on top of AbstractUser, built from an id, name and image URL or from
 * a FacebookUser. Restoring from a Parcel reads the fields through the private constructor, then
 * returns the instance that SocialApi.createUser gives for them. isProtected and isVerified always
 * return false, and their setters change nothing.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.AbstractUser;
import com.bridatra.socialapi.SocialApi;

public class UserFacebook extends AbstractUser<FacebookNetwork> {

    public static final Parcelable.Creator<UserFacebook> CREATOR = new Parcelable.Creator<UserFacebook>() {

        @Override
        public UserFacebook[] newArray(int size) {
            return new UserFacebook[size];
        }

        @Override
        public UserFacebook createFromParcel(Parcel source) {
            UserFacebook user = new UserFacebook(source);
            // The object read from the parcel only supplies field values. The returned user comes
            // from SocialApi.createUser, cast to UserFacebook.
            return (UserFacebook) SocialApi.createUser(FacebookNetwork.class, user.getScreenName(), user.getDisplayName(), null, user.getPic(0), 0);
        }
    };

    @Override
    public Class<FacebookNetwork> getNetworkClass() {
        return FacebookNetwork.class;
    }

    @Override
    public void setAvatar(String url) {
        this.avatarUrl = url;
    }

    @Override
    public long getCachedTime() {
        return mCachedTime;
    }

    long mCachedTime = -1;

    @Override
    public void setCachedTime(long cachedTime) {
    }
    
    @Override
    public void setUserId(long userID) {
        userId = userID;
    }
    
    /**
     * Stays -1 until setUpdateTime is called.
     */
    private long updateTime = -1l;
    
    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public long getUserId() {
        return -1;
    }

    public UserFacebook(String id, String screenName, String imageUrl) {
        super(id, screenName, imageUrl);
    }
    
    private UserFacebook(Parcel parcel) {
        super(parcel);
    }

    public UserFacebook(FacebookUser user, String imageUrl) {
        // The FacebookUser's id and name become the id and screen name given to AbstractUser.
        this(user.id, user.name, imageUrl);
    }

    @Override
    public String getUserName() {
        // The user name returned here is the display name.
        return getDisplayName();
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public void setProtected(boolean protect) {
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public void setVerified(boolean verified) {
    }
}
