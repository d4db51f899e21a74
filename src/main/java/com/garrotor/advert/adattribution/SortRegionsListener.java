/*
 * Receives regions from RegionSortTask and passes them to updateGeofences. Lists of 100 or more
 * first go through GeofenceRegionsSortTask with the saved location and a limit of 100, and
 * SortedRegionsListener forwards that result.
 */
package com.garrotor.advert.adattribution;

import android.location.Location;

import java.util.List;

class SortRegionsListener implements RegionsCallback {
	final AdvAttributionHandler handler;
	final int wakeLockId;
	final Location location;

	SortRegionsListener(final AdvAttributionHandler handler, int wakeLockId, final Location location) {
		this.handler = handler;
		this.wakeLockId = wakeLockId;
		this.location = location;
	}

	@Override
	public void onRegionsLoaded(final List<GeofenceRegion> regions) {
		// regions must be non-null. Example: 99 regions go straight to updateGeofences; 100 go to
		// the sort task.
		if (regions.size() < 100) {
			handler.updateGeofences(regions, wakeLockId);
		} else {
			new GeofenceRegionsSortTask(regions, location,
				100,
				new SortedRegionsListener(this), wakeLockId).execute();
		}
	}
}
