package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Callback for <code>GeofenceFetchTask</code>: monitors the loaded regions, or runs a query when there are none
 */
class GeofenceBackgroundServiceLoadListener implements GeofenceListCallback {

    /**
     * Loads stored regions at start; empty or null results trigger a fresh query.
     */
    final GeofenceBackgroundService service;

    GeofenceBackgroundServiceLoadListener(GeofenceBackgroundService service) {
        this.service = service;
    }

    @Override
    public void onGeofencesLoaded(List<GeofenceRegion> list) {
        if (list != null && !list.isEmpty()) {
            // The init callback receives the list so the loaded regions can be tracked once added.
            GeofenceUtils.addGeofences(service.getApplicationContext(), GeofenceUtils.toGeofenceList(list), new GeofenceBackgroundServiceInitCallback(service, list));
        } else {
            service.runQuery();
        }
    }

}
