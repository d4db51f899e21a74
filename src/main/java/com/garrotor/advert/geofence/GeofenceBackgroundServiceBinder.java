/*
 * Binder holding the service that onBind hands out only for intents with the debugmode extra set.
 */
package com.garrotor.advert.geofence;

import android.os.Binder;

/**
 * Local binder implementation 
 */
public class GeofenceBackgroundServiceBinder extends Binder {

	private GeofenceBackgroundService service;
	
	public GeofenceBackgroundServiceBinder(GeofenceBackgroundService service) {
		this.service = service;
	}
}
