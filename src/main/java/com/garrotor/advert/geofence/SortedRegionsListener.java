/*
 * Forwards regions sorted by a GeofenceRegionsSortTask to the owning SortTaskListener's service,
 * which diffs them against its monitored geofences.
 */
package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Custom implementation of <code>GeofenceRegionsSortTask.Listener</code>
 */
class SortedRegionsListener implements GeofenceRegionsSortTask.Listener {

	final SortTaskListener owner;
	
	SortedRegionsListener(SortTaskListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onSorted(List<GeofenceRegion> list) {
		owner.service.updateGeofences(list);
	}
	
}
