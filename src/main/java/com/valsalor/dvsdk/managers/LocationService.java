package com.valsalor.dvsdk.managers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.utils.LogsDispatcher;

/**
 * Caches the last GPS fix in static fields, so all instances share one location and one refresh
 * time.
 */
public class LocationService {
    private static Location location = null;
    private static long locationTimeReceived = 0;
    private static final long MINUTE = 60 * 1000;
    private final LogsDispatcher logsDispatcher;

    /**
     *  Constructor
     *  @param logsDispatcher LogsDispatcher class object
     */
    LocationService(LogsDispatcher logsDispatcher) {
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * updates current location if needed
     * @param context the app's context
     * @param minutes time in minutes that needs to pass after device location is determined, so a new one
     *                will be determined
     */
    @SuppressLint("MissingPermission")
    void refreshLocation(Context context, int minutes) {
        // Refreshes are at least five minutes apart; smaller or negative requested values are
        // raised to five.
        int minutesToWait = 5;
        if (minutes >= 5)
            minutesToWait = minutes;

        // Refreshes only after the wait has passed and fine location permission is granted; at
        // start the zero timestamp makes the first call eligible.
        if (locationTimeReceived + minutesToWait * MINUTE < System.currentTimeMillis() &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The timestamp moves only when GPS is enabled, so a disabled provider is retried
                // on the next call; the cached fix may become null.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    locationTimeReceived = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                logsDispatcher.dispatchMessage(ex.getMessage(), LogLevel.ERROR);
                ex.printStackTrace();
            }
        }
    }

    /**
     * returns the device current position
     * @return a Location object, containing latitude, longitude and time that the device
     * position was fetched
     */
    public static Location getLocation() {
        return location;
    }
}
