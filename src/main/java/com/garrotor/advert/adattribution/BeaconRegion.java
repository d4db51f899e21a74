/*
 * A geofence region that also carries an iBeacon identity: a GUID, major and minor numbers and an
 * RSSI string. It can be built from explicit values or from a database row, and getContentValues
 * writes the same columns back. The constructor and getContentValues must therefore use matching
 * column names. Equality and hashing extend the base region's with the four beacon fields.
 */
package com.garrotor.advert.adattribution;

import android.content.ContentValues;

/**
 * iBeacon region
 */
public class BeaconRegion extends GeofenceRegion
{
    /**
     * UUID of region
     */
    public static final String PARAM_GUID = "guid";

    /**
     * Major number
     */
    public static final String PARAM_MAJOR = "major";

    /**
     * Minor number
     */
    public static final String PARAM_MINOR = "minor";
    
    /**
     * RSSI parameter
     */
    public static final String PARAM_RSSI = "rssi";

    private String guid;
    private int major;
    private int minor;
    private String rssi;
    
    public BeaconRegion(String id, String name, String guid, int major, int minor, String rssi, 
            double lat, double lng, float radius, int transitions, int responsivenessMillis)
    {
        super(id, name, lat, lng, radius, transitions, responsivenessMillis);
        this.guid = guid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    /**
     * The superclass reads the base fields first, then the beacon columns are read. A missing
     * column yields null for the GUID and RSSI and 0 for major and minor.
     */
    public BeaconRegion(DbCursorValues beacon)
    {
        super(beacon);
        this.guid = beacon.getString(PARAM_GUID, null);
        this.major = beacon.getInteger(PARAM_MAJOR, 0);
        this.minor = beacon.getInteger(PARAM_MINOR, 0);
        this.rssi = beacon.getString(PARAM_RSSI, null);
    }


    public String getGuid()
    {
        return guid;
    }

    public int getMajorNumber()
    {
        return major;
    }

    public int getMinorNumber()
    {
        return minor;
    }

    @Override
    public ContentValues getContentValues() {
        // Adds the beacon columns to the base region row, so the column names here must not clash
        // with those used by GeofenceRegion.
        ContentValues content = super.getContentValues();
        content.put(PARAM_GUID, guid);
        content.put(PARAM_MAJOR, major);
        content.put(PARAM_MINOR, minor);
        content.put(PARAM_RSSI, rssi);
        return content;
    }
    
    @Override
    public int hashCode()
    {
        // Continues the base hash with factor 31, counting a null string as 0. Example: base hash
        // 1, null GUID, major 2, minor 3, null RSSI gives 31, 963, 29856, then 925536.
        int hash = super.hashCode();
        hash = hash * 31 + (guid == null ? 0 : guid.hashCode());
        hash = hash * 31 + major;
        hash = hash * 31 + minor;
        hash = hash * 31 + (rssi == null ? 0 : rssi.hashCode());
        return hash;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // super.equals runs first so the base region fields must match too; the instanceof test
        // after it rules out a plain GeofenceRegion.
        if (!super.equals(other)) {
            return false;
        }
        if (!(other instanceof BeaconRegion)) {
            return false;
        }
        BeaconRegion otherBeacon = (BeaconRegion) other;
        // The strings are compared null-safely: two nulls match, but a null and a non-null do not.
        if ((guid == null ? otherBeacon.guid != null : !guid.equals(otherBeacon.guid)) 
                || (rssi == null ? otherBeacon.rssi != null : !rssi.equals(otherBeacon.rssi))
                || major != otherBeacon.major || minor != otherBeacon.minor) {
             return false;
        }
        return true;
    }

}
