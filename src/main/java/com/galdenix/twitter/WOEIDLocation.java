/*
 * Gson-mapped location identified by a WOEID, with equality and hashing based on woeid alone.
 * Sorting puts the higher place-type code first and orders locations with the same code by
 * ascending sortOrder. A check on the names runs before either comparison.
 */
package com.galdenix.twitter;

import com.google.gson.annotations.SerializedName;

public class WOEIDLocation implements Comparable {
	public static class PlaceType {
	    @SerializedName("code")
        public int code;

        private PlaceType() {
        }
	}
	
	@SerializedName("woeid")
    public final int woeid;
	@SerializedName("parentid")
    public final int parentWoeid;
	@SerializedName("placeType")
    public final PlaceType placeType;
	@SerializedName("name")
    public final String name;
	private final int sortOrder;

	@Override
	public int compareTo(Object o) {
		WOEIDLocation location = (WOEIDLocation) o;
        // Checked before the place types: a location named "country" sorts ahead of one named
        // "Town", ignoring case, whatever their codes.
        if( location.name.equalsIgnoreCase("country") && this.name.equalsIgnoreCase("Town"))
        {
            return 1;
        }
        if( this.name.equalsIgnoreCase("country") && location.name.equalsIgnoreCase("Town"))
        {
            return -1;
        }
        if (location.placeType.code == this.placeType.code) {
			return this.sortOrder - location.sortOrder;
		}
		// Descending by code: this code 12 against another code 7 gives 7 - 12 = -5, so this
		// location sorts first.
		return location.placeType.code - this.placeType.code;
	}

	public WOEIDLocation(int woeid, int parentWOEID, int placeTypeCode, String name, int sortOrder) {
		this.woeid = woeid;
		this.parentWoeid = parentWOEID;
		this.placeType = new PlaceType();
		this.placeType.code = placeTypeCode;
		this.name = name;
		this.sortOrder = sortOrder;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof WOEIDLocation))
			return false;
		WOEIDLocation that = (WOEIDLocation) o;
		return this.woeid == that.woeid;
	}

	@Override
	public int hashCode() {
		return this.woeid;
	}

	public String toString() {
		return "WOEIDLocation:" + this.parentWoeid + "." + this.woeid + ":" + this.name;
	}
}
