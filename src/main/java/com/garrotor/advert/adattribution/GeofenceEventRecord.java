package com.garrotor.advert.adattribution;

import java.util.Date;

/**
 * An attribution event reported by the Swirl beacon platform: its id, and its data as the name.
 */
class GeofenceEventRecord extends GeofenceEvent {
	static final String SWIRL = "swirl";

	GeofenceEventRecord(EventType type, String id, String data) {
		// The event time is when this record is built, not when the beacon platform saw the event.
		super(type, new Date(), SWIRL, id, data);
	}
}
