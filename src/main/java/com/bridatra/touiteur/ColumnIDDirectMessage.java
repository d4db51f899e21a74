/*
 * Column for a direct-message conversation with one Twitter user, keyed as twdm: followed by the
 * user key from AccountRegistry. fromKey reverses toKey, and the Parcel form adds the user after
 * the base fields.
 */
package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.twitter.UserTwitter;

public class ColumnIDDirectMessage extends ColumnID {

    private final UserTwitter user;

    private ColumnIDDirectMessage(Parcel parcel) {
        super(parcel);
        user = parcel.readParcelable(getClass().getClassLoader());
    }

    private ColumnIDDirectMessage(UserTwitter user) {
        super(ColumnPositionStore.ColumnKind.DMS);
        // Rejecting null here lets equals and hashCode use the user without checks.
        if (user==null) {
            throw new IllegalArgumentException();
        }
        this.user = user;
    }

    public static final Creator<ColumnIDDirectMessage> CREATOR = new Creator<ColumnIDDirectMessage>() {
        @Override
        public ColumnIDDirectMessage createFromParcel(Parcel in) {
            return new ColumnIDDirectMessage(in);
        }

        @Override
        public ColumnIDDirectMessage[] newArray(int size) {
            return new ColumnIDDirectMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(user, 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }
        if (!(o instanceof ColumnIDDirectMessage)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        return user.equals(((ColumnIDDirectMessage) o).user);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + super.hashCode();
        result = 31 * result + user.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return super.toString()+":"+user;
    }

    @Override
    public final String toKey() {
        return "twdm:"+AccountRegistry.getUserKey(user);
    }

    public static ColumnIDDirectMessage fromKey(String columnKey) {
        // Skips the five characters of twdm: before parsing the user key.
        UserTwitter user = (UserTwitter) AccountRegistry.parseUserKey(columnKey.substring(5));
        return new ColumnIDDirectMessage(user);
    }
}
