/*
 * Carries a single UUID across a Parcel as its string form. CREATOR rebuilds an instance through
 * the private constructor, which reads back the string that writeToParcel wrote, so the reader and
 * the writer must stay in the same order.
 */
package com.elnotec.sdk.messages;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnotec.system.logging.ROXLog;

import java.util.UUID;

public class MessageParcel implements Parcelable {

    public static final Creator<MessageParcel> CREATOR = new Creator<MessageParcel>() {
        @Override
        @NonNull
        public MessageParcel createFromParcel(@NonNull Parcel in) {
            return new MessageParcel(in);
        }

        @Override
        @NonNull
        public MessageParcel[] newArray(int size) {
            return new MessageParcel[size];
        }
    };
    @Nullable
    private UUID uuid = null;

    /**
     * MessageParcel
     * @param in Parcel
     */
    private MessageParcel(@NonNull Parcel in) {
        // Reads the one string written by writeToParcel and parses it back into a UUID.
        uuid = UUID.fromString(in.readString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        ROXLog.debug("Writing Action Parcel");

        // Writes a string only when the UUID is set, so a null UUID leaves nothing in the parcel.
        // A set UUID is written in its 36-character canonical form.
        if (uuid != null) {
            parcel.writeString(uuid.toString());
        }
    }
}
