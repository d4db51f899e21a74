package com.garrotor.advert.adattribution;

import android.content.Context;

import java.util.List;

/**
 * Dispatches geofence and beacon events to the attribution server (see EventDispatchTask).
 */
class GeofenceEventTask extends EventDispatchTask {

	GeofenceEventTask(Context context, List<? extends GeofenceEvent> events) {
		// Adds nothing of its own: sending the events is left wholly to EventDispatchTask.
		super(context, events);
	}
}
