/*
 * Handles regions loaded from storage when monitoring starts. With none, it queries nearby
 * regions. Otherwise it adds them all as geofences through StartupRequestListener, which records
 * them and then queries.
 */
package com.garrotor.advert.adattribution;

import java.util.List;

class RegionsLoadedListener implements RegionsCallback {
	final AdvAttributionHandler handler;
	final int wakeLockId;

	RegionsLoadedListener(final AdvAttributionHandler handler, int wakeLockId) {
		this.handler = handler;
		this.wakeLockId = wakeLockId;
	}

	@Override
	public void onRegionsLoaded(final List<GeofenceRegion> regions) {
		// no regions loaded, query nearby regions
		if (regions == null || regions.isEmpty()) {
			// The query uses id 0 rather than this listener's wakeLockId.
			handler.queryRegions(0);
		} else {
			SupportServiceUtils.addGeofences(
				this.handler.context,
				SupportServiceUtils.toGeofences(regions),
				new StartupRequestListener(handler, regions, wakeLockId));
		}
	}
}
