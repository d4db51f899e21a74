/*
 * Identifies a tweet by its numeric id, which crosses Android parcels as a single long. The value
 * -1 marks an invalid id, and ids are ordered numerically.
 */
package com.bridatra.socialapi.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TouitId;

public class TweetId implements TouitId<TwitterNetwork> {
    public static final TweetId INVALID_VALUE = new TweetId(-1);

    /**
     * Maps -1 to the shared INVALID_VALUE so that case reuses one instance; any other value gets a
     * new object.
     */
    public static TweetId fromId(long id) {
        if (id == -1)
            return INVALID_VALUE;
        else
            return new TweetId(id);
    }

    public final long id;

    public TweetId(long id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    @Override
    public boolean isInvalid() {
        // Both -1 and 0 count as invalid, though only -1 is mapped to INVALID_VALUE by fromId.
        return id==-1 || id==0;
    }

    @Override
    public boolean equals(Object o) {
        if (o==null)
            return false;
        if (o == this)
            return true;
        if (!(o instanceof TweetId))
            return false;
        return id == ((TweetId) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits onto the lower 32, so ids that differ only in their high bits
        // can still hash apart.
        return (int) (id ^ (id >> 32));
    }

    @Override
    public String getString() {
        return String.valueOf(id);
    }

    @Override
    public int compareTo(TouitId<TwitterNetwork> another) {
        // Only the sign of the difference is returned; for example, ids 5 and 9 give -4, so the
        // result is -1.
        long comp = id - ((TweetId) another).id;
        if (comp==0)
            return 0;
        if (comp>0)
            return 1;
        return -1;

    }

    public static final Parcelable.Creator<TweetId> CREATOR = new Parcelable.Creator<TweetId>() {
        @Override
        public TweetId createFromParcel(Parcel source) {
            return new TweetId(source.readLong());
        }

        @Override
        public TweetId[] newArray(int size) {
            return new TweetId[size];
        }
    };

    @Override
    public String toString() {
        return this.getClass().getSimpleName()+':'+id;
    }
}
