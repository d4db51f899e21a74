/*
 * GeofenceRequestListener with startup set: ADD_LIST success sends no START event, and finish then
 * calls queryRegions(0) unless the handler is finishing.
 */
package com.garrotor.advert.adattribution;

import com.garrotor.advert.internal.WakeLockManager;

import java.util.List;

class StartupRequestListener extends GeofenceRequestListener {
	final AdvAttributionHandler handler;
	private final int wakeLockId;

	/**
	 * addRegions may be null, as on first-run removal; the acquire uses the id passed here.
	 */
	public StartupRequestListener(final AdvAttributionHandler handler, final List<GeofenceRegion> addRegions, final int wakeLockId) {
		super(handler);
		this.handler = handler;
		this.wakeLockId = wakeLockId;
		this.removeRegions = null;
		this.addRegions = addRegions;
		this.startup = true;
		
		// acquire wake lock
		WakeLockManager.getInstance().acquire(wakeLockId);
	}

}
