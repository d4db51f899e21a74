package com.garrotor.advert.adattribution;

import android.location.Location;

import java.util.Date;

/**
 * Elnotec event object, used to report Elnotec geofence and iBeacon events
 */
public class ElnotecEvent extends GeofenceEvent {
    public static final String ELNOTEC = "ELNOTEC";

    /**
     * Creates a elnotec event
     * @param eventType- type of geofence/iBeacon transition
     * @param id- id of geofence/iBeacon
     * @param name- name of geofence/iBeacon
     * @param monitored - monitored type of geofence/iBeacon
     */
    public ElnotecEvent(EventType eventType, String id, String name,
                         MonitoredType monitored) {

        // Fields set here are inherited from GeofenceEvent. The time is stamped when the event is
        // constructed, not when it is dispatched.
        type = eventType;
        eventTime = new Date();
        this.monitored = monitored;
        extSource = ELNOTEC;

        extId = id;
        extName = name;

        // -999 marks an unknown location
        latitude = -999.0;
        longitude = -999.0;
    }

    /**
     * Creates a elnotec event
     * @param eventType- type of geofence transition
     * @param id- id of geofence
     * @param name- name of geofence
     * @param location- location of geofence
     */
    public ElnotecEvent(EventType eventType, String id, String name,
                         Location location, MonitoredType monitored) {

        this(eventType, id, name, monitored);

        // A null location keeps the -999 placeholders set by the other constructor.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }
}
