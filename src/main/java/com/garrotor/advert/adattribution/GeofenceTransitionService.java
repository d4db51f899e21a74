/*
 * Receives intents that carry geofence transitions and forwards them as ENTER or EXIT events.
 * IntentService runs onHandleIntent for each queued intent on its worker thread. The handler
 * decodes a GeofencingEvent, collects the request ids of the triggering geofences and passes them,
 * with the event type, to SupportServiceUtils.reportGeofenceEvents.
 */
package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.internal.Logger;

import java.util.List;

/**
 * Listens for geofence transition changes.
 */
public class GeofenceTransitionService extends IntentService {

    /**
     * Sets an identifier for the service
     */
    public GeofenceTransitionService() {
        // The name labels the worker thread that IntentService creates.
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate(){
        super.onCreate();

        Logger.logDebug("GeofenceTransitionService - created");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Logger.logDebug("GeofenceTransitionService - destroyed");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null event, or one with an error code, is logged and dropped, so nothing is reported.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) {
            Logger.logWarning("GeofenceTransitionService - transition error, event is null");
        } else if (geofencingEvent.hasError()) {
            Logger.logWarning("GeofenceTransitionService - transition error, code: " +
                    geofencingEvent.getErrorCode());
        } else {
            List<Geofence> fenceList = geofencingEvent.getTriggeringGeofences();

            if (fenceList == null || fenceList.isEmpty()) {
                Logger.logWarning("GeofenceTransitionService - transition error, " +
                        "list of geofences is empty");

                return;
            }

            // Request ids are copied in list order; e.g. two triggering fences give a two-element
            // array with the first fence's id at index 0.
            String ids[] = new String[fenceList.size()];
            int counter = 0;

            for (Geofence fence : fenceList) {
                ids[counter++] = fence.getRequestId();
            }

            /**
             * Geofence transition types
             */
            int transition = geofencingEvent.getGeofenceTransition();

            // Only enter and exit are forwarded, both as REGION monitoring with null as the last
            // argument. Any other transition, such as dwell, is only logged.
            switch (transition) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    /**
                     * Received first geofence transition type
                     */
                    SupportServiceUtils.reportGeofenceEvents(getApplicationContext(), GeofenceEvent.EventType.ENTER,
                            MonitoredType.REGION, ids, null);

                    Logger.logDebug("GeofenceTransitionService - entered " + ids.length +
                            " geofence(s)");

                    break;
                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    /**
                     * Received second geofence transition type
                     */
                    SupportServiceUtils.reportGeofenceEvents(getApplicationContext(), GeofenceEvent.EventType.EXIT,
                            MonitoredType.REGION, ids, null);

                    Logger.logDebug("GeofenceTransitionService - exited " + ids.length +
                            " geofence(s)");

                    break;
                default:
                    /**
                     * Received an unknown transition type
                     */
                    Logger.logWarning("GeofenceTransitionService - transition error, invalid type: " +
                            transition);
            }
        }
    }
}
