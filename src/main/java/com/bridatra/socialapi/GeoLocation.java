/*
 * Stores a fixed latitude/longitude pair and carries it across Android parcels as two doubles,
 * latitude first. It also gives the pair value equality, so two instances with the same
 * coordinates compare equal and hash alike.
 */
package com.bridatra.socialapi;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoLocation implements Parcelable {
    public final double latitude;
    public final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads latitude and then longitude, the order writeToParcel writes them; being private, it is
     * reached from outside only through CREATOR.
     */
    private GeoLocation(Parcel source) {
        this.latitude = source.readDouble();
        this.longitude = source.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    public static final Parcelable.Creator<GeoLocation> CREATOR = new Parcelable.Creator<GeoLocation>() {
        @Override
        public GeoLocation createFromParcel(Parcel source) {
            return new GeoLocation(source);
        }

        @Override
        public GeoLocation[] newArray(int size) {
            return new GeoLocation[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (! (o instanceof GeoLocation ))
            return false;
        GeoLocation that = (GeoLocation)o;
        // Double.compare is used instead of ==, so NaN equals NaN while 0.0 and -0.0 are treated
        // as different.
        if (Double.compare(that.latitude,latitude) != 0)
            return false;
        if (Double.compare(that.longitude,longitude) != 0)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Both +0.0 and -0.0 compare equal to +0.0 here, so either hashes as 0, and equal objects
        // still share a hash. Each 64-bit pattern is folded to 32 bits by XORing its high half
        // into its low half, and longitude is mixed in with the 31 multiplier.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int)(temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // For example, 48.5 and 2.25 give "Geolocation:48.5,2.25".
        return "Geolocation:"+latitude+','+longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
