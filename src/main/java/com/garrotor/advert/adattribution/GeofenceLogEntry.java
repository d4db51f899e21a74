package com.garrotor.advert.adattribution;

import java.util.Date;

/**
 * An attribution event given by its event number, the order of GeofenceEvent.EventType: 0 enable,
 * 1 disable, 2 start, 3 end, 4 enter, 5 exit.
 */
class GeofenceLogEntry extends GeofenceEvent {

	GeofenceLogEntry(int event, Date eventTime, MonitoredType monitored, String monitoredId) {
		// An event number outside the EventType range throws here; only Action.forEventType checks
		// the range.
		super(EventType.values()[event], eventTime, monitored, monitoredId);
	}

	GeofenceLogEntry(int event, Date eventTime, double latitude, double longitude) {
		super(EventType.values()[event], eventTime, latitude, longitude);
	}

	/**
	 * The local broadcast actions telling the app of attribution events.
	 */
	static final class Action {
		private Action() {
		}

		/**
		 * @return the broadcast action of the event number, or null for an unknown number
		 */
		static String forEventType(int event) {
			EventType[] types = EventType.values();
			// The range check makes an unknown number give null instead of throwing.
			return event >= 0 && event < types.length ? types[event].getBroadcastAction(null) : null;
		}
	}
}
