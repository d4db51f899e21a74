/*
 * Serializable latitude and longitude pair, used as a post's location. equals compares with
 * Double.compare, so NaN equals NaN but 0.0 and -0.0 differ.
 */
package com.bridatra.socialapi.facebook;

import java.io.Serializable;

/**
 * A data class representing Latitude and longitude
 */
public class GeoLocation implements Serializable {
	private static final long serialVersionUID = -2313097911736151079L;
	protected double latitude;
	protected double longitude;
	
	public GeoLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	public double getLongitude() {
		return longitude;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoLocation)) return false;

        GeoLocation location = (GeoLocation) o;

        if (Double.compare(location.getLatitude(), latitude) != 0) return false;
        if (Double.compare(location.getLongitude(), longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // -0.0 != +0.0 is false, so both zeros hash as 0 even though equals tells them apart,
        // which still keeps equal objects with equal hashes.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
