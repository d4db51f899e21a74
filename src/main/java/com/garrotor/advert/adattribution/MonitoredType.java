/*
 * Kinds of monitored place that an attribution event names; each prints in lower case, e.g. BEACON
 * as beacon.
 */
package com.garrotor.advert.adattribution;

/**
 * What kind of monitored place an attribution event is about.
 */
public enum MonitoredType {
	REGION,
	BEACON,
	PLACE,
	WIFI,
	UNKNOWN;

	/**
	 * @return the lower-case name, as stored and sent to the server
	 */
	@Override
	public String toString() {
		return super.toString().toLowerCase(java.util.Locale.ROOT);
	}
}
