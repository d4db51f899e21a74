package com.garrotor.advert.adattribution;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to represent the Geofence's data for the Entrance/Exit Events
 */
class GeofenceEvent
{
    
    /**
     * An enumeration of different types of events
     */
    public enum EventType
    {
        ENABLE,
        DISABLE,
        START,
        END,
        ENTER,
        EXIT,
        DIAGLOC,
        NOT_SUPPORTED;

        /**
         * @return event type as a string with a lower case, just as JSON API expects
         */
        @Override
        public String toString()
        {
            // The lower-case names are the values written to the database and to JSON, so renaming
            // a constant changes the stored and sent data.
            return super.toString().toLowerCase(Locale.ROOT);
        }
     
        /**
         * @return broadcast action name for this event type
         */
        public String getBroadcastAction(Context context) {
        	
            // Uses the upper-case name from Enum.toString, for example GEOFENCE_EVENT_ENTER. The
            // context argument is not used.
            return String.format("GEOFENCE_EVENT_%s", super.toString());
        }
    }

    /**
     * An ID of our event
     */
    public static final String PARAM_ID = "id";
    /**
     * String, type of event
     */
    public static final String PARAM_TYPE = "type";
    /**
     * Date, event time
     */
    public static final String PARAM_EVENT_TIME = "eventtime";
    /**
     * String, monitored type (geofence or iBeacon)
     */
    public static final String PARAM_MONITORED = "monitored";
    /**
     * String, monitored ID
     */
    public static final String PARAM_MONITORED_ID = "monitored_id";
    /**
     * String, external ID
     */
    public static final String PARAM_EXTERNAL_ID = "external_id";
    /**
     * String, external source
     */
    public static final String PARAM_EXTERNAL_SOURCE = "external_source";
    /**
     * String, external name
     */
    public static final String PARAM_EXTERNAL_NAME = "external_name";
    /**
     * String, monitored name
     */
    public static final String PARAM_MONITORED_NAME = "monitored_name";
    /**
     * String, monitored segment ID
     */
    public static final String PARAM_MONITORED_SEGMENT_ID = "monitored_segment_id";
    /**
     * String, RSSI amount
     */
    public static final String PARAM_RSSI = "rssi";
    /**
     * Diagnostic location latitude, set to -999 for regular geofences
     */
    public static final String PARAM_LATITUDE = "latitude";
    /**
     * Diagnostic location longitude, set to -999 for regular geofences
     */
    public static final String PARAM_LONGITUDE = "longitude";

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * SimpleDateFormat is not thread-safe, and this shared instance is changed and used without
     * locking.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN, Locale.US); 

    protected EventType type;
    protected Date eventTime;
    protected MonitoredType monitored;
    protected String monitoredId;
    protected double latitude;
    protected double longitude;
    protected String extSource;
    protected String extId;
    protected String extName;
    protected String rssi;

    protected GeofenceEvent() {
        
    }
    
    /**
     * Creates a GeofenceEvent object for the geofence enter/exit event
     * 
     * @param monitoredId
     *            Beacon GUID or Geofence ID
     * @param type
     *            event type
     * @param eventTime
     *            event time
     */
    public GeofenceEvent(EventType type, Date eventTime, MonitoredType monitored, String monitoredId)
    {
        this.type = type;
        this.eventTime = eventTime;
        this.monitored = monitored;
        this.monitoredId = monitoredId;
        extSource = null;
        extId = null;
        extName = null;
        // -999 marks that the event has no location; such values are only written for DIAGLOC or
        // ELNOTEC events.
        this.latitude = -999;
        this.longitude = -999;
    }

    /**
     * Creates a Geofence object for ElnoTec or DiagLoc event
     * 
     * @param type
     *            event type
     * @param eventTime
     *            event time
     * @param latitude
     *            diag location latitude
     * @param longitude
     *            diag location longitude
     */
    /**
     * An event of a place monitored by another source (e.g. "iBeacon"), given by that source's id
     * and name.
     */
    public GeofenceEvent(EventType type, Date eventTime, String extSource, String extId, String extName)
    {
        this.type = type;
        this.eventTime = eventTime;
        this.monitored = null;
        this.monitoredId = null;
        this.extSource = extSource;
        this.extId = extId;
        this.extName = extName;
        this.latitude = -999;
        this.longitude = -999;
    }

    public GeofenceEvent(EventType type, Date eventTime, double latitude, double longitude)
    {
        this.type = type;
        this.eventTime = eventTime;
        // This constructor leaves monitored and monitoredId null, so later code treats the event
        // as a location-only event.
        this.monitored = null;
        this.monitoredId = null;
        this.extSource = null;
        this.extId = null;
        this.extName = null;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @return The type of geofence event
     */
    public EventType getType()
    {
        return type;
    }

    /**
     * @return The time of the geofence event
     */
    public Date getEventTime()
    {
        return eventTime;
    }

    public MonitoredType getMonitored() {
        return monitored;
    }
    
    public String getMonitoredId()
    {
        return monitoredId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
 
    public String getExternalSource() {
        return extSource;
    }
    
    public String getExternalId() {
        return extId;
    }
    
    public String getExternalName() {
        return extName;
    }
    
    /**
     * Create ContentValues to put into database
     */
    public ContentValues getContentValues() {
        ContentValues row = new ContentValues();
        // type must be non-null or this throws NullPointerException; eventTime must also be
        // non-null for formatEventTime.
        row.put(PARAM_TYPE, type.toString());
        row.put(PARAM_EVENT_TIME, formatEventTime(eventTime));
        if (monitored != null) {
            row.put(PARAM_MONITORED, monitored.toString());
        }
        if (monitoredId != null) {
            row.put(PARAM_MONITORED_ID, monitoredId);
        }
        if (extId != null) {
            row.put(PARAM_EXTERNAL_ID, extId);
        }
        if (extSource != null) {
            row.put(PARAM_EXTERNAL_SOURCE, extSource);
        }
        if (extName != null) {
            row.put(PARAM_EXTERNAL_NAME, extName);
        }
        // Unlike the other optional fields, an empty rssi is skipped as well as a null one.
        if (!TextUtils.isEmpty(rssi)) {
            row.put(PARAM_RSSI, rssi);
        }
        // The source name is matched case-insensitively here, the same test createJSONObject uses
        // when it reads the row back.
        if (type == EventType.DIAGLOC || "ELNOTEC".equalsIgnoreCase(extSource)) {
            row.put(PARAM_LATITUDE, latitude);
            row.put(PARAM_LONGITUDE, longitude);
        }
        return row;
    }
    
    private static String formatEventTime(Date eventTime) {
        // The time zone is set on every call so the trailing literal 'Z' really stands for UTC.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        return DATE_FORMAT.format(eventTime);
    }
    
    /**
     * Create a JSONObject for sending JSON API request for the geofence event
     * 
     * @param values Values of geofence event, obtained from database.
     */
    public static JSONObject createJSONObject(DbCursorValues values) {
        JSONObject obj = new JSONObject();
        String type = values.getString(PARAM_TYPE, null);
        String eventTime = values.getString(PARAM_EVENT_TIME, null);
        String monitored = values.getString(PARAM_MONITORED, null);
        String monitoredId = values.getString(PARAM_MONITORED_ID, null);
        String externalSource = values.getString(PARAM_EXTERNAL_SOURCE, null);
        String externalId = values.getString(PARAM_EXTERNAL_ID, null);
        String externalName = values.getString(PARAM_EXTERNAL_NAME, null);
        String rssi = values.getString(PARAM_RSSI, null);
            
        try {
            obj.put(PARAM_TYPE, type);
            obj.put(PARAM_EVENT_TIME, eventTime);
            if (monitored != null) {
                obj.put(PARAM_MONITORED, monitored);
            }
            if (monitoredId != null) {
                obj.put(PARAM_ID, monitoredId);
            }
            // Name and segment id are added only when both monitored fields exist; put with a null
            // value removes the key, so missing columns leave those keys out.
            if (monitored != null && monitoredId != null) {
                String groupName = values.getString(PARAM_MONITORED_NAME, null);
                Integer groupId = values.getInteger(PARAM_MONITORED_SEGMENT_ID, null);
                obj.put("name", groupName);
                obj.put("segment_id", groupId);
            }
            // An external id overwrites the monitored id under "id", and an external name
            // overwrites the group "name".
            if (externalId != null) {
                obj.put(PARAM_ID, externalId);
            }
            if (externalSource != null) {
                obj.put("source", externalSource);
            }
            if (externalName != null) {
                obj.put("name", externalName);
            }
            if (!TextUtils.isEmpty(rssi)) {
                obj.put(PARAM_RSSI, rssi);
            }
            if (EventType.DIAGLOC.toString().equals(type)
                    || "ELNOTEC".equalsIgnoreCase(externalSource)) {
                // -999 is the same no-location marker the constructors use.
                obj.put(PARAM_LATITUDE, values.getDouble(PARAM_LATITUDE, -999));
                obj.put(PARAM_LONGITUDE, values.getDouble(PARAM_LONGITUDE, -999));
            }
        } catch (JSONException ex) {
            // ignore it
        }
        return obj;
    }
    
}
