/*
 * Profile of a Facebook user, with the Gson-exposed name, bio and location fields written to a
 * Parcel after the fields of its parent, FacebookIdentifier. Its picture URI is resolved lazily
 * and kept once found. The lookup tries the cached full user held by FacebookApi first, then the
 * account's client, and logs failures rather than throwing them. All three profile colors are 0.
 */
package com.bridatra.socialapi.facebook;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import co.tophe.TopheException;

import com.google.gson.annotations.Expose;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.AppLogger;
import com.bridatra.socialapi.ProfileColors;

public class FacebookUser extends FacebookIdentifier implements Parcelable, ProfileColors {

    @Expose
    public String username;
    @Expose
    public String first_name;
    @Expose
    public String last_name;
    @Expose
    public String bio;
    @Expose
    public FacebookLocation location;

    private Uri profilePicture;

    public FacebookUser() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: parent fields, username, bio,
     * first name, last name, picture, location. Changing one side needs the same change on the
     * other.
     */
    protected FacebookUser(Parcel in) {
        super(in);
        this.username = in.readString();
        this.bio = in.readString();
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.profilePicture = in.readParcelable(getClass().getClassLoader());
        this.location = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.username);
        dest.writeString(this.bio);
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeParcelable(this.profilePicture, 0);
        dest.writeParcelable(this.location, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FacebookUser> CREATOR = new Parcelable.Creator<FacebookUser>() {
        @Override
        public FacebookUser createFromParcel(Parcel source) {
            return new FacebookUser(source);
        }

        @Override
        public FacebookUser[] newArray(int size) {
            return new FacebookUser[size];
        }
    };

    public Uri getPicture(FacebookAccount account) {
        if (profilePicture == null) {

            FacebookUser cachedFullUser = FacebookApi.getCachedFullUser(this.id);
            if (cachedFullUser != null) {
                profilePicture = cachedFullUser.profilePicture;
            }

            if (profilePicture == null) {

                try {
                    // Reached only when the cached user gave no picture. A null or empty URL
                    // leaves the field null, so the next call tries again.
                    String url = account.client.getProfilePictureUrl(this);
                    if (! TextUtils.isEmpty(url)) {
                        profilePicture = Uri.parse(url);
                    }
                } catch (FacebookServerException e) {
                    // Temporary failures log only the message at info level, while other failures
                    // log with the exception attached. Either way the method returns null, and a
                    // later call retries.
                    if (e.isTemporaryFailure()) {
                        AppLogger.getInstance().i("PlumeSocial", "failed to get picture for " + this.id + " " + e.getMessage());
                    } else {
                        AppLogger.getInstance().w("PlumeSocial", "FacebookError: " + e.getMessage(), e);
                    }
                } catch (TopheException e) {
                    if (e.isTemporaryFailure()) {
                        AppLogger.getInstance().i("PlumeSocial", "failed to get picture for " + this.id + " " + e.getMessage());
                    } else {
                        AppLogger.getInstance().e("PlumeSocial", "FacebookError: " + e.getMessage(), e);
                    }
                }
            }
        }

        return profilePicture;
    }

    @Override public int getProfileBackgroundColor() {
        return 0;
    }

    @Override public int getProfileTextColor() {
        return 0;
    }

    @Override public int getProfileLinkColor() {
        return 0;
    }
}
