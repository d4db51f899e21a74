/*
 * Forwards sorted regions to updateGeofences, reusing the handler and wake-lock id held by the
 * parent SortRegionsListener.
 */
package com.garrotor.advert.adattribution;

import java.util.List;

class SortedRegionsListener implements GeofenceRegionsSortTask.Listener {
	final SortRegionsListener parent;

	SortedRegionsListener(SortRegionsListener parent) {
		this.parent = parent;
	}

	@Override
	public void onRegionsSorted(List<GeofenceRegion> regions) {
		this.parent.handler.updateGeofences(regions, this.parent.wakeLockId);
	}
}
