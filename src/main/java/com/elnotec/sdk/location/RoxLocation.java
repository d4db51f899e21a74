package com.elnotec.sdk.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Wraps Platform Location object
 * Carries a UUID along with the wrapped Location
 */

public class RoxLocation extends Location {
    public UUID uuid;
    public Location location;

    /**
     * RoxLocation Constructor
     * Reads the Location data written by the superclass, then the UUID and the wrapped Location
     *
     * @param parcel Parcel
     */
    private RoxLocation(Parcel parcel) {
        // The superclass fields are read first because writeToParcel writes them first; the read
        // order must mirror the write order.
        super(Location.CREATOR.createFromParcel(parcel));

        uuid = (UUID) parcel.readSerializable();
        location = (Location) parcel.readParcelable(Location.class.getClassLoader());

        set(location);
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
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);

        parcel.writeSerializable(uuid);
        // Written after the UUID; the constructor reads the UUID, then this location, in the same
        // order.
        parcel.writeParcelable(location, 0);
    }

    public static final Parcelable.Creator<RoxLocation> CREATOR = new Parcelable.Creator()
    {
        public RoxLocation createFromParcel(Parcel parcel) {
            return new RoxLocation(parcel);
        }
        public RoxLocation[] newArray(int size) {
            return new RoxLocation[size];
        }
    };

}
