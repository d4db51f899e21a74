/*
 * Identifies a Facebook item by its Graph id plus a send time, and travels in a Parcel as that
 * string followed by that long. Equality and hashing use the id alone, while ordering uses the
 * time alone. Two ids can therefore compare as 0 yet be unequal, or be equal yet compare non-zero.
 */
package com.bridatra.socialapi.facebook;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bridatra.socialapi.TouitId;

public class FacebookId implements TouitId<FacebookNetwork> {

    public static final Parcelable.Creator<FacebookId> CREATOR = new Parcelable.Creator<FacebookId>() {
        @Override
        public FacebookId createFromParcel(Parcel source) {
            return new FacebookId(source);
        }

        @Override
        public FacebookId[] newArray(int size) {
            return new FacebookId[size];
        }
    };
    /**
     * Shared value that fromString returns for a null input; its null id makes isInvalid true.
     */
    public static final FacebookId INVALID_VALUE = new FacebookId(null, 0);

    private final FacebookGraphId id;
    private long date;

    public static FacebookId fromString(String input, long senttime) {
        if (input == null) {
            return INVALID_VALUE;
        }
        return new FacebookId(input, senttime);
    }

    private FacebookId(String id, long senttime) {
        this.id = new FacebookGraphId(id);
        this.date = senttime;
    }

    private FacebookId(Parcel source) {
        this.id = new FacebookGraphId(source.readString());
        this.date = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id.id);
        dest.writeLong(this.date);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof FacebookId)) {
            return false;
        }

        FacebookId f = (FacebookId) o;
        return id.equals(f.id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public boolean isInvalid() {
        // Both a null id and an empty id count as invalid.
        return TextUtils.isEmpty(id.id);
    }

    @Override
    public String getString() {
        return id.id;
    }

    public FacebookGraphId getGraphId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public int compareTo(TouitId<FacebookNetwork> another) {
        // Throws ClassCastException if another is any other kind of TouitId.
        FacebookId facebookId = (FacebookId)another;
        // The difference is mapped to -1, 0 or 1 rather than cast to int, because a cast would
        // lose the sign on large gaps: 4294967296 ms cast to int reads as 0.
        long value = date - facebookId.date;
        if (value == 0) {
            return 0;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ':'+ this.id + ':' + this.date;
    }
}
