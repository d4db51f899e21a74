package com.garrotor.advert.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.LocationClient;
import com.garrotor.advert.internal.VerveLogger;

import java.util.List;

/**
 * Receives the intents sent by the location client when a geofence transition occurs
 */
public class GeofenceTransitionService extends IntentService {

	public GeofenceTransitionService() {
		super("GeofenceTransitionService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		VerveLogger.info("GeofenceTransitionService - created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		VerveLogger.info("GeofenceTransitionService - destroyed");
	}

	/**
	 * Handles incoming intents
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// First check for errors
		if (LocationClient.hasError(intent)) {

			// Get the error code with a static method
			int errorCode = LocationClient.getErrorCode(intent);
			// Log the error
			VerveLogger.warn("GeofenceTransitionService - transition error, code: " + errorCode);

		} else {

			final List list = LocationClient.getTriggeringGeofences(intent);
			if ((list != null) && !list.isEmpty()) {
				
				String[] ids = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					// Ids are collected so one event covers every geofence that fired together.
					ids[i] = ((com.google.android.gms.location.d) list.get(i)).a();
				}

				// Get the type of transition (entry or exit)
				int transitionType = LocationClient.getGeofenceTransition(intent);

				switch (transitionType) {
				// Only enter (1) and exit (2) send events; any other type is logged and dropped.
				case 1: // enter
					GeofenceUtils.broadcastGeofenceEvent(getApplicationContext(), GeofenceEvent.EventType.ENTER, GeofenceEvent.MonitoredType.REGION, ids, null);
					VerveLogger.info("GeofenceTransitionService - entered " + ids.length + " geofence(s)");
					break;

				case 2: // exit
					GeofenceUtils.broadcastGeofenceEvent(getApplicationContext(), GeofenceEvent.EventType.EXIT, GeofenceEvent.MonitoredType.REGION, ids, null);
					VerveLogger.info("GeofenceTransitionService - exited " + ids.length + " geofence(s)");
					break;

					// An invalid transaction was detected. Report it to the log.
				default:
					VerveLogger.warn("GeofenceTransitionService - transition error, invalid type: " + transitionType);
					break;
				}
			} else {
				// A transition with no geofences is logged only; no event is sent.
				VerveLogger.warn("GeofenceTransitionService - transition error, list of geofences is empty");
			}
		}
	}

}
