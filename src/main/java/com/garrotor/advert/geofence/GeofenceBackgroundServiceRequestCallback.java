/*
 * Reacts to failed geofence requests made for GeofenceBackgroundService. Each failure is logged by
 * request type; then the service finishes if it is stopping, or runs a new query if
 * queryAfterFailure is set, and otherwise nothing more happens. The remove and add lists record
 * what updateGeofences requested.
 */
package com.garrotor.advert.geofence;

import com.garrotor.advert.internal.VerveLogger;

import java.util.List;

/**
 * Handles failed geofence requests made by <code>GeofenceBackgroundService</code>
 */
class GeofenceBackgroundServiceRequestCallback implements GeofenceRequestCallback {

    final GeofenceBackgroundService service;
    protected boolean queryAfterFailure = false;
    /**
     * Both lists stay null with the one-argument constructor, used for remove-all requests.
     */
    protected List<GeofenceRegion> removedGeofences = null;
    protected List<GeofenceRegion> addedGeofences = null;

    public GeofenceBackgroundServiceRequestCallback(GeofenceBackgroundService service) {
        this.service = service;
    }

    public GeofenceBackgroundServiceRequestCallback(GeofenceBackgroundService service, List<GeofenceRegion> removeList, List<GeofenceRegion> addList) {
        this.service = service;
        removedGeofences = removeList;
        addedGeofences = addList;
    }

    @Override
    public void onRequestFailed(GeofenceRequester$RequestType type, Exception cause) {
        // Unknown types are not logged, but continueAfterFailure still runs.
        switch (type) {
        case REMOVE_ALL:
            VerveLogger.error("GeofenceBackgroundService - failed to remove all monitored geofences", cause);
            break;
        case REMOVE_LIST:
            VerveLogger.error("GeofenceBackgroundService - failed to remove geofence(s)", cause);
            break;
        case ADD_LIST:
            VerveLogger.error("GeofenceBackgroundService - failed to add geofence(s)", cause);
            break;
        default:
            break;
        }
        continueAfterFailure();
    }

    private void continueAfterFailure() {
        // finishing is checked first: a remove-all that fails during stop still leads to finish,
        // so the service stops even when removal fails.
        if (service.finishing) {
            service.finish();
        } else if (queryAfterFailure) {
            service.runQuery();
        }
    }

}
