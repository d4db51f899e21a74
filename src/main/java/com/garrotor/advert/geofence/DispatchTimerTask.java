package com.garrotor.advert.geofence;

import java.util.TimerTask;

/**
 * Runs the event dispatch task of the service
 */
class DispatchTimerTask extends TimerTask {

    /**
     * Periodic Timer task; runs event dispatch from the Timer thread.
     */
    final GeofenceBackgroundService service;

    DispatchTimerTask(GeofenceBackgroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.dispatchEvents();
    }

}
