/*
 * Pairs a touit with an int position and carries both through a Parcel. Both constructors end in
 * validate, so no instance holds a null touit or one whose id reports invalid. Equality compares
 * the position and the touit's id, not the whole touit.
 */
package com.bridatra.touiteur;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.socialapi.TimeStampedTouit;

/**
 * A touit and its position, which can be saved to and restored from a {@link Parcel}.
 */
public class RestorableTouitPos implements Parcelable {
    public final int position;
    public final TimeStampedTouit touit;

    public RestorableTouitPos(final TimeStampedTouit clickedTouit, final int position) {
        this.touit = clickedTouit;
        this.position = position;
        validate();
    }

    public static final Parcelable.Creator<RestorableTouitPos> CREATOR = new Parcelable.Creator<RestorableTouitPos> () {

        @Override
        public RestorableTouitPos createFromParcel(final Parcel source) {
            return new RestorableTouitPos(source);
        }

        @Override
        public RestorableTouitPos[] newArray(final int size) {
            return new RestorableTouitPos[size];
        }
    };

    /**
     * Fields are read in the same order writeToParcel writes them, touit first and then position;
     * changing one order without the other breaks restoration.
     */
    private RestorableTouitPos(final Parcel in) {
        this.touit = in.readParcelable(getClass().getClassLoader());
        this.position = in.readInt();
        validate();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.touit, 0);
        dest.writeInt(this.position);
    }

    /**
     * Because this also runs in createFromParcel, a parcel holding a null or invalid touit throws
     * instead of yielding a half-valid object.
     */
    private void validate() {
        if (touit == null)
            throw new NullPointerException();
        if (touit.getId().isInvalid())
            throw new IllegalStateException("invalid touit " + this.touit);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this)
            return true;
        if (!(other instanceof RestorableTouitPos))
            return false;
        final RestorableTouitPos otherRestorableTouit = (RestorableTouitPos) other;
        // For example, the same touit at positions 3 and 4 gives two unequal instances.
        return otherRestorableTouit.position == this.position && otherRestorableTouit.touit.getId().equals(this.touit.getId());
    }

    @Override
    public String toString() {
        // Gives the position, a colon, then the touit's own string form, e.g. "4:" followed by the
        // touit.
        return String.valueOf(position) + ":" + touit;
    }
}
