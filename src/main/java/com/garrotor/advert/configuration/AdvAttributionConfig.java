/*
 * Holds the ad attribution settings: the geofence and iBeacon region switches, both true by
 * default, and the waypoint interval, twelve hours by default. parse runs the base parse first and
 * then reads these three keys through JsonValueReader.
 */
package com.garrotor.advert.configuration;

/**
 * Ad Attribution related configuration information
 */
public class AdvAttributionConfig extends BaseConfig {
	/**
	 * 1000 × 60 × 60 × 12 = 43,200,000 ms. The 1000L literal makes the product a long.
	 */
	private static final long DEFAULT_WAYPOINT_INTERVAL_MS = 1000L * 60 * 60 * 12;
	private static final String CONFIG_NAME = "verve_ad_attribution_config";

	private static final String KEY_GEOFENCE = "geofence";
	private static final String KEY_IBEACON = "ibeacon";
	private static final String KEY_WAYPOINT_INTERVAL = "waypoint_interval";

	private boolean geofenceEnabled;
	private boolean ibeaconEnabled;
	private long waypointIntervalMs;

	AdvAttributionConfig(String configJson) {
		super(configJson);
	}

	@Override
	void parse(String json) {
		super.parse(json);

		// A key with no value leaves its switch true, so both region types are on unless the
		// config turns them off.
		geofenceEnabled = JsonValueReader.readBoolean(json, KEY_GEOFENCE, true);
		ibeaconEnabled = JsonValueReader.readBoolean(json, KEY_IBEACON, true);
		waypointIntervalMs = JsonValueReader.readLong(json, KEY_WAYPOINT_INTERVAL, DEFAULT_WAYPOINT_INTERVAL_MS);
	}

	@Override
	protected String getName() {
		return CONFIG_NAME;
	}

	public boolean isGeofenceRegionEnabled() {
		return geofenceEnabled;
	}

	public boolean isIBeaconRegionEnabled() {
		return ibeaconEnabled;
	}

	public long getWaypointItervalMs() {
		return waypointIntervalMs;
	}

	public static AdvAttributionConfig getDefault() {
		return new AdvAttributionConfig("geofence=1, ibeacon=1, waypoint_interval=12hours");
	}

	/**
	 * Equality and the hash cover only the three parsed fields, not any state held by BaseConfig.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AdvAttributionConfig that = (AdvAttributionConfig) o;

		if (geofenceEnabled != that.geofenceEnabled) return false;
		if (ibeaconEnabled != that.ibeaconEnabled) return false;
		return waypointIntervalMs == that.waypointIntervalMs;
	}

	@Override
	public int hashCode() {
		int result = geofenceEnabled ? 1 : 0;
		result = 31 * result + (ibeaconEnabled ? 1 : 0);
		// Folds the 64-bit interval into an int by XORing its high and low 32 bits.
		result = 31 * result + (int) (waypointIntervalMs ^ (waypointIntervalMs >>> 32));
		return result;
	}
}
