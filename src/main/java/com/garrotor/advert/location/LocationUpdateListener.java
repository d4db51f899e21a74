package com.garrotor.advert.location;

import android.location.Location;

/**
 * Told of each new location a location handler finds.
 */
interface LocationUpdateListener {
	/**
	 * @param reverseGeocoded whether the address of the location was looked up
	 * @param handlerType the source of the location
	 */
	void onLocationUpdated(Location location, boolean reverseGeocoded, LocationHandler.LocationHandlerType handlerType);
}
