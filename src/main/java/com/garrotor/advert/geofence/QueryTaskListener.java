package com.garrotor.advert.geofence;

import java.util.List;

/**
 * Callback for <code>GeofenceQueryTask</code>
 */
class QueryTaskListener implements GeofenceQueryCallback {

    final GeofenceBackgroundService service;

    QueryTaskListener(GeofenceBackgroundService service) {
        this.service = service;
    }

    /**
     * Success and failure both reschedule, so the timers that runQuery cancelled always restart.
     */
    @Override
    public void onSuccess(List<Object> result) {
        // reschedule on the query interval
        service.rescheduleTasks();
    }

    @Override
    public void onFailure(Exception e) {
        // reschedule on the query interval
        service.rescheduleTasks();
    }
}
