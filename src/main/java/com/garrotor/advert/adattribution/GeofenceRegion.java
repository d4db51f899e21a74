/*
 * Holds one circular region and converts it to and from a database row, using the PARAM_ keys as
 * column names in both directions. Two regions are equal when id, center, radius and transitions
 * match; name and responsiveness do not count.
 */
package com.garrotor.advert.adattribution;

import android.content.ContentValues;

/**
 * A circular region monitored for ad attribution: an id, a name, the center and radius, which
 * transitions are reported and how fast.
 */
public class GeofenceRegion {

	public static final String PARAM_ID = "id";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_LATITUDE = "latitude";
	public static final String PARAM_LONGITUDE = "longitude";
	public static final String PARAM_RADIUS = "radius";
	public static final String PARAM_TRANSITIONS = "transitions";
	public static final String PARAM_RESPONSIVENESS = "responsiveness";

	public final String id;
	public final String name;
	public final double latitude;
	public final double longitude;
	public final float radius;
	public final int transitions;
	public final int responsivenessMillis;

	public GeofenceRegion(String id, String name, double lat, double lng, float radius, int transitions, int responsivenessMillis) {
		this.id = id;
		this.name = name;
		this.latitude = lat;
		this.longitude = lng;
		this.radius = radius;
		this.transitions = transitions;
		this.responsivenessMillis = responsivenessMillis;
	}

	public GeofenceRegion(DbCursorValues values) {
		// Missing columns fall back to a null id and name, a zero center, radius and
		// responsiveness, and transitions 3.
		this(values.getString(PARAM_ID, null), values.getString(PARAM_NAME, null),
				values.getDouble(PARAM_LATITUDE, 0), values.getDouble(PARAM_LONGITUDE, 0),
				values.getFloat(PARAM_RADIUS, 0), values.getInteger(PARAM_TRANSITIONS, 3),
				values.getInteger(PARAM_RESPONSIVENESS, 0));
	}

	/**
	 * @return the id the region is monitored under
	 */
	public String getKey() {
		// Only the id, so two regions with one id but different centers share a key while not
		// being equal.
		return id;
	}

	public ContentValues getContentValues() {
		ContentValues row = new ContentValues();
		row.put(PARAM_ID, id);
		row.put(PARAM_NAME, name);
		row.put(PARAM_LATITUDE, latitude);
		row.put(PARAM_LONGITUDE, longitude);
		row.put(PARAM_RADIUS, radius);
		row.put(PARAM_TRANSITIONS, transitions);
		row.put(PARAM_RESPONSIVENESS, responsivenessMillis);
		return row;
	}

	@Override
	public int hashCode() {
		// Mixes id, center and radius the way Double.hashCode and Float.floatToIntBits do; leaving
		// transitions out still gives equal regions equal hashes.
		int hash = id == null ? 0 : id.hashCode();
		long lat = Double.doubleToLongBits(latitude);
		long lng = Double.doubleToLongBits(longitude);
		hash = hash * 31 + (int) (lat ^ (lat >>> 32));
		hash = hash * 31 + (int) (lng ^ (lng >>> 32));
		hash = hash * 31 + Float.floatToIntBits(radius);
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof GeofenceRegion)) {
			return false;
		}
		GeofenceRegion region = (GeofenceRegion) other;
		// Coordinates and radius are compared with ==, so they must match exactly for two regions
		// to be equal.
		return (id == null ? region.id == null : id.equals(region.id))
				&& latitude == region.latitude && longitude == region.longitude && radius == region.radius
				&& transitions == region.transitions;
	}
}
