package com.garrotor.advert.geofence;

import android.location.Location;

import java.util.List;

/**
 * Callback for <code>GeofenceSortTask</code>
 */
class SortTaskListener implements GeofenceListCallback {

    final GeofenceBackgroundService service;
    final Location location;

    SortTaskListener(GeofenceBackgroundService service, Location location) {
        this.service = service;
        this.location = location;
    }

    /**
     * Lists under 100 regions are used as given; 100 or more are re-sorted by distance from
     * location and cut to 100.
     */
    @Override
    public void onGeofencesLoaded(List<GeofenceRegion> list) {
        // in case the list is larger than allowed, it's necessary to run one more sort
        if (list.size() < 100) {
            service.updateGeofences(list);
        } else {
            final GeofenceRegionsSortTask task = new GeofenceRegionsSortTask(list, location, 100, new SortedRegionsListener(this));
            task.execute();
        }
    }

}
