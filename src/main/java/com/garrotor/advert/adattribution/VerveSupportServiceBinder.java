package com.garrotor.advert.adattribution;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.configuration.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder for local clients of VerveSupportService. It exposes region queries and forwards update,
 * post and config requests to the service.
 */
public class VerveSupportServiceBinder extends AppStateBinder {
	public VerveSupportServiceBinder(VerveSupportService verveSupportService) {
		super(verveSupportService);
	}

	/**
	 * Returns a list of GeofenceRegions this device is monitoring at the moment.
	 */
	public List<GeofenceRegion> getMonitoredRegions() {
		List<GeofenceRegion> result;
		// Any Throwable, including one from getInstance, is logged and replaced by an empty list,
		// so a database failure never reaches the caller.
		try {
			RegionDatabase db = RegionDatabase.getInstance(this.service.getApplicationContext());
			result = db.getMonitoredRegions();
		} catch (Throwable e) {
			AdSdkLogger.logError("Database Exception: " + e.getMessage());
			result = new ArrayList<>();
		}
		return result;
	}

	/**
	 * Returns the inactive regions stored in the region database
	 */
	public List<GeofenceRegion> getInactiveRegions() {
		List<GeofenceRegion> result;
		// Same failure handling as getMonitoredRegions: errors give an empty list.
		try {
			RegionDatabase db = RegionDatabase.getInstance(this.service.getApplicationContext());
			result = db.getInactiveRegions();
		} catch (Throwable e) {
			AdSdkLogger.logError("Database Exception: " + e.getMessage());
			result = new ArrayList<>();
		}
		return result;
	}

	/**
	 * Triggers an update for geofence/beacon regions
	 */
	public void update() {
		this.service.updateRegions();
	}

	/**
	 * Posts the events ready to be posted to the server right away.
	 */
	public void postEventsToServer() {
		this.service.postEvents();
	}

	/**
	 * Reloads the configuration held by this instance.
	 *
	 * @param verveConfig The new configuration to set up.
	 */
	public void reInitConfiguration(Configuration verveConfig) {
		service.initConfiguration(verveConfig, 0);
	}
}
