package com.garrotor.advert.geofence;

import java.util.TimerTask;

/**
 * Runs the query task of the service
 */
class QueryTimerTask extends TimerTask {

    /**
     * One-shot Timer task; runs the query on the Timer thread.
     */
    final GeofenceBackgroundService service;

    QueryTimerTask(GeofenceBackgroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runQuery();
    }

}
