/*
 * Holds one event, either tied to a monitored item or carrying a location, and converts it two
 * ways: toContentValues writes storage columns, and fromValues builds a JSONObject from a
 * KeyValueStore read with the same keys. Times are stored as UTC text, coordinates only for
 * DIAGLOC events, and monitored fields only when both type and id are present.
 */
package com.garrotor.advert.geofence;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of diagnostic information
 */
class GeofenceEvent {

    /**
     * Shared by all instances; formatTime sets UTC before each use so the literal Z suffix matches
     * the formatted time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private GeofenceEvent$EventType eventType;
    private Date time;
    private GeofenceEvent$MonitoredType monitoredType;
    private String monitoredId;
    private double latitude;
    private double longitude;

    // generic constructor
    public GeofenceEvent(GeofenceEvent$EventType eventType, Date time, GeofenceEvent$MonitoredType monitoredType, String monitoredId) {
        this.eventType = eventType;
        this.time = time;
        this.monitoredType = monitoredType;
        this.monitoredId = monitoredId;
        // -999 marks missing coordinates; fromValues falls back to the same value when a
        // coordinate key is absent.
        this.latitude = -999D;
        this.longitude = -999D;
    }

    // location specific data 
    public GeofenceEvent(GeofenceEvent$EventType eventType, Date time, double latitude, double longitude) {
        this.eventType = eventType;
        this.time = time;
        this.monitoredType = null;
        this.monitoredId = null;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("type", eventType.toString());
        values.put("eventtime", formatTime(time));
        // Both parts are needed: an event with a monitored type but null id writes no monitored
        // columns.
        if ((monitoredType != null) && (monitoredId != null)) {
            values.put("monitored", monitoredType.toString());
            values.put("monitored_id", monitoredId);
        }
        // Coordinates are written only for DIAGLOC, so location values passed with any other type
        // are dropped.
        if (eventType == GeofenceEvent$EventType.DIAGLOC) {
            values.put("latitude", latitude);
            values.put("longitude", longitude);
        }
        return values;
    }

    private static String formatTime(Date eventDate) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(eventDate);
    }

    public static JSONObject fromValues(KeyValueStore values) {
        JSONObject result = new JSONObject();
        String e = values.getString("type", null);
        String m = values.getString("monitored", null);
        int i = 0;
        try {
            // parseInt throws NumberFormatException for a null or non-numeric id, leaving i at 0.
            // Example: "42" gives id 42 as a number, "abc" gives 0.
            i = Integer.parseInt(values.getString("monitored_id", null));
        } catch (NumberFormatException x) {
        } // no-op
        try {
            result.put("type", e);
            result.put("eventtime", values.getString("eventtime", null));
            // Only a positive id counts, so an id of 0, negative or unparsable leaves out both
            // monitored and id.
            if ((m != null) && (i > 0)) {
                result.put("monitored", m);
                result.put("id", i);
            }
            if (GeofenceEvent$EventType.DIAGLOC.toString().equals(e)) {
                result.put("latitude", values.getDouble("latitude", -999D));
                result.put("longitude", values.getDouble("longitude", -999D));
            }
        } catch (JSONException x) {
        } // ignored
        // A JSONException from put is swallowed, so the object may be missing keys added after the
        // failing one.
        return result;
    }

}
