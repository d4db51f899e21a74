/*
 * Receives geofencing broadcasts from Play services and turns them into recorded events. A
 * not-available error is recorded as event 1 with no regions and switches the stored geofencing
 * setting off; other errors are ignored. Enter and exit transitions record one event covering all
 * triggering geofences, passing their request ids in the order reported.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.settings.SettingsStore;

import java.util.List;

public class GeofenceTransitionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent fromIntent = GeofencingEvent.fromIntent(intent);
        // A null event ends handling without recording anything.
        if (fromIntent != null) {
            if (fromIntent.hasError()) {
                // geofencing is not available on this device
                if (fromIntent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                    // With null ids and location this logs a single entry without coordinates, and
                    // no notification is posted because describeEvent needs a type and ids.
                    SupportServiceUtils.recordGeofenceEvent(context.getApplicationContext(), 1, null, null, null);
                    SettingsStore store = SettingsStoreProvider.getStore(context);
                    if (store != null) {
                        // If there is no store, the setting is left as it was.
                        store.getGeofencingSetting(context).edit(context).setValue(false).commit();
                    }
                }
                return;
            }
            List<Geofence> triggeringGeofences = fromIntent.getTriggeringGeofences();
            // An empty or missing list records nothing; dwell and any other transition also fall
            // through the switch unrecorded.
            if (triggeringGeofences != null && !triggeringGeofences.isEmpty()) {
                String[] requestIds = new String[triggeringGeofences.size()];
                for (int i = 0; i < triggeringGeofences.size(); i++) {
                    requestIds[i] = triggeringGeofences.get(i).getRequestId();
                }
                // Enter is recorded as event 4 and exit as event 5; these match the "Entered" and
                // "Exited" texts in describeEvent.
                switch (fromIntent.getGeofenceTransition()) {
                    // enter
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        SupportServiceUtils.recordGeofenceEvent(context.getApplicationContext(), 4, MonitoredType.REGION, requestIds, null);
                        return;
                    // exit
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        SupportServiceUtils.recordGeofenceEvent(context.getApplicationContext(), 5, MonitoredType.REGION, requestIds, null);
                        return;
                }
            }
        }
    }
}
