package com.garrotor.advert.geofence;

import java.util.TimerTask;

/**
 * Runs the sort task of the service
 */
class SortTimerTask extends TimerTask {

    /**
     * Periodic Timer task; calls runSort on the Timer thread.
     */
    final GeofenceBackgroundService service;

    SortTimerTask(GeofenceBackgroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runSort();
    }

}
