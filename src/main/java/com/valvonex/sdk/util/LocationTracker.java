/*
 * Tracks the device location through the fused location provider. start builds the client, a
 * balanced-power request and a callback, and begins updates only if location is available;
 * getLocation returns the latest fix and starts updates lazily when they are not running.
 * isLocationAvailable gates each step: location services must be on and a fine or coarse
 * permission granted, and the callback stops updates once that no longer holds. The updating flag
 * records whether updates were requested, and the NoClassDefFoundError catches cover a missing
 * location library.
 */
package com.valvonex.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LocationTracker {

    private static FusedLocationProviderClient locationClient;
    private static LocationRequest locationRequest;
    private static Location lastLocation;
    private static AtomicBoolean updating = new AtomicBoolean(false);
    private static Location cachedLocation = null;
    private static Object locationCallback = null;

    public static void start(Context context) {

        try {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Updates arrive about every 15 minutes but no more often than once a minute.
            locationRequest.setFastestInterval(1000L * 60L);
            locationRequest.setInterval(1000L * 60L * 15L);
            locationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {

                    // Availability is rechecked on each delivery, so a revoked permission or
                    // disabled service stops updates at the next one.
                    if (isLocationAvailable(context)) {
                        Logger2.debug("LocationManager", "Received location update");
                        lastLocation = locationResult.getLastLocation();

                    } else {
                        try {
                            Logger2.debug("LocationManager", "Stopping location update");
                            // Clearing updating lets a later getLocation restart updates once
                            // location is available again.
                            updating.set(false);
                            locationClient.removeLocationUpdates((LocationCallback)locationCallback);

                        } catch (NoClassDefFoundError e) {
                            Logger2.warn("LocationManager", "Unable to stop location update because location libraries are missing");

                        } catch (Exception e) {
                            Logger2.warn("LocationManager", "Unable to stop location update: " + e.toString());
                        }

                    }
                }
            };

            // When location is unavailable at start, updates can still begin later from
            // getLocation.
            if (isLocationAvailable(context)) {
                startUpdates(context);
            } else {
                Logger2.debug("LocationManager", "SDK does not have permission to start location update during init");
            }

        } catch (NoClassDefFoundError e) {
            Logger2.debug("LocationManager", "Cannot init LocationManager because location libraries are missing");
        } catch (Exception e) {
            Logger2.debug("LocationManager", "Cannot init LocationManager: " + e.toString());
        }
    }

    public static Location getLocation(Context context) {

        // A set cachedLocation takes precedence over live updates and skips the availability
        // check.
        if (cachedLocation != null) {
            return cachedLocation;

        } else {
            if (isLocationAvailable(context)) {

                if (!updating.get()) {
                    Logger2.debug("LocationManager", "Location update not yet started.  Starting...");
                    startUpdates(context);
                }
                // May be null, or an older fix, until the provider delivers an update.
                return lastLocation;

            } else {
                return null;
            }
        }
    }

    public static boolean isLocationAvailable(Context context) {

        boolean result = true;

        try {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            // Either the network or the GPS provider being enabled is enough to pass this first
            // check.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Logger2.debug("LocationManager", "No location permission because location service is disabled");
                result = false;
            }

            if (result) {
                int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                result = fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
                if (!result) {
                    Logger2.debug("LocationManager", "No location permission because neither FINE nor COARSE is granted");
                }
            }
        } catch (Throwable e) {
            // Any Throwable, such as from a null LocationManager, counts as unavailable.
            Logger2.warn("LocationManager", "Exception determining if location service is enabled: " + e.toString());
            result = false;
        }

        return result;
    }

    private static void startUpdates(Context context) {

        try {
            if (!isLocationAvailable(context)) {
                return;
            }

            Logger2.debug("LocationManager", "Starting location update");
            updating.set(true);
            // Callbacks are delivered on the main looper, so lastLocation is written from the main
            // thread.
            locationClient.requestLocationUpdates(locationRequest,(LocationCallback) locationCallback, Looper.getMainLooper());

        } catch (NoClassDefFoundError e) {
            // Reached when the fused location classes are not on the classpath.
            Logger2.warn("LocationManager", "Unable to start location update because location libraries are missing");
        } catch (Exception e) {
            Logger2.warn("LocationManager", "Unable to start location update: " + e.toString());
        }
    }
}
