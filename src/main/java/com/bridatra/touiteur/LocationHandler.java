/*
 * Keeps one process-wide holder of the device's latest location and its address, fed by the fused
 * location provider. Fixes arrive from a one-off last-known-location query or from an updates
 * request that stops itself after its first batch. Both paths keep only fixes newer than the last
 * one received and pass them to handleLocation. handleLocation stores the fix, notifies the
 * optional listener, and reverse-geocodes on a new thread into lastAddress when the coordinates
 * changed or no address is known. Since queries return before the provider answers, getGeoLocation
 * reads what an earlier query stored.
 */
package com.bridatra.touiteur;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.bridatra.socialapi.GeoLocation;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.List;
import java.util.Locale;

public class LocationHandler extends LocationCallback {

    private static LocationHandler instance;

    static {
        // If construction throws, the failure is logged and getInstance returns null, so callers
        // must handle a missing handler.
        try {
            instance = new LocationHandler();
        } catch (Throwable ignored) {
            instance = null;
            PlumeLog.logWarning(LocationHandler.class, "Can't get a LocationHandler", ignored);
        }
    }

    public static LocationHandler getInstance() {
        return instance;
    }

    Address lastAddress;
    Location lastLocation;

    public interface LocationReceivedListener {
        void onLocationReceived();
    }

    /**
     * Called for each accepted fix after lastLocation is updated, possibly before lastAddress is
     * refreshed.
     */
    LocationReceivedListener listener;

    private Geocoder geocoder;
    private final FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(Touiteur.appContext.getApplicationContext());
    private final LocationRequest locationRequest;
    /**
     * Keeps startLocationUpdates from issuing a second request; cleared by stopLocationUpdates.
     */
    private boolean updatesRunning;
    private Location lastReceivedLocation;

    /**
     * The query is asynchronous: this returns the location stored before the call, so a first call
     * can return null and a later call sees the queried fix.
     */
    public GeoLocation getGeoLocation() {
        requestLastLocation();
        if (lastLocation == null)
            return null;
        return new GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
    }

    /**
     * Private constructor
     */
    private LocationHandler() {
        // Without a client there is nothing to request, so the constructor ends by throwing a
        // NullPointerException, which the static initializer catches.
        if (fusedLocationClient == null) {
            locationRequest = null;
        } else {
            locationRequest = new LocationRequest();
            // Starts at the lowest power priority; onLocationAvailability raises it one step at a
            // time.
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        if (fusedLocationClient == null) {
            throw null;
        }
    }

    void requestLastLocation() {
        if (fusedLocationClient == null)
            return;

        PlumeLog.logVerbose(LocationHandler.class, "Get geolocation from LocationManager");
        try {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> updateIfNewer(location));
        } catch (SecurityException e) {
            String message = e.getMessage();
            PlumeLog.logVerbose(LocationHandler.class, "failed to get location for provider :"+message);
        } catch (Throwable e) {
            PlumeLog.logDebug(LocationHandler.class, "failed to get location for provider ", e);
        }
    }

    private void updateIfNewer(Location location) {
        // Drops null fixes and any fix not strictly newer than the last accepted one, e.g. a
        // cached fix at time 100 is ignored once a fix at time 120 was handled.
        if (location!=null && (lastReceivedLocation==null || (location.getTime() > lastReceivedLocation.getTime()))) {
            lastReceivedLocation = location;
            handleLocation(location);
        }
    }

    private void handleLocation(Location location) {
        if (location!=null) {
            String old = String.valueOf(lastLocation);
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            PlumeLog.logDebug(LocationHandler.class, "Got coordinates =(" + latitude + "," + longitude + ") was:" + old);

            GeoLocation previous = lastLocation == null ? null : new GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
            final GeoLocation current = new GeoLocation(location.getLatitude(), location.getLongitude());
            lastLocation = location;
            if (listener != null)
                listener.onLocationReceived();
            // previous and current are compared with GeoLocation.equals; the address lookup runs
            // when they differ or no address has been resolved yet.
            if (!current.equals(previous) || lastAddress == null) {
                // Get the address and display it.
                if (geocoder == null)
                    geocoder = new Geocoder(Touiteur.appContext, Locale.ENGLISH);
                // resolve the address off the main thread
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Asks for at most one address; lastAddress is replaced only when one
                            // is returned.
                            List<Address> addressList = geocoder.getFromLocation(current.latitude, current.longitude, 1);
                            if (addressList != null && !addressList.isEmpty() && current.equals(current))
                                lastAddress = addressList.get(0);
                        } catch (Throwable ignored) {
                            // geocoding failures are ignored
                        }
                    }
                };
                t.start();
            }
        }
    }

    /**
     * Start updating geolocation using the fused location provider.<br/>
     * Do nothing if geolocation changes are already being monitored
     */
    @SuppressWarnings({"ResourceType"})
    final void startLocationUpdates() {
        PlumeLog.logVerbose(LocationHandler.class, "startQueryUpdates mLocationManager:");

        try {
            if (fusedLocationClient != null) {
                PlumeLog.logVerbose(LocationHandler.class, "startQueryUpdates from LocationManager");

                // The flag is set before requesting, so repeated calls do nothing until
                // stopLocationUpdates clears it.
                if (!updatesRunning) {
                    updatesRunning = true;
                    try {
                        fusedLocationClient.requestLocationUpdates(locationRequest, this, null);
                    } catch (SecurityException ignored) {
                        PlumeLog.logInfo(LocationHandler.class, "can't get location");
                    }
                }
            } else
                PlumeLog.logDebug(LocationHandler.class, "No location source found");
        } catch (NullPointerException e) {
            PlumeLog.logWarning(LocationHandler.class, "Could not get the location", e);
        }
    }

    private void stopLocationUpdates() {
        if (fusedLocationClient != null) {
            try {
                fusedLocationClient.removeLocationUpdates(this);
            } catch (SecurityException ignored) {}
        }
        updatesRunning = false;
    }

    // LocationCallback

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
            return;
        }
        for (Location location : locationResult.getLocations()) {
            if (location!=null && (lastReceivedLocation==null || (location.getTime() > lastReceivedLocation.getTime()))) {
                lastReceivedLocation = location;
                handleLocation(location);
            }
        }
        // Stops after the first batch, so each startLocationUpdates call yields one round of
        // fixes.
        stopLocationUpdates();
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        if (locationAvailability.isLocationAvailable() && locationRequest!=null) {
            // When location becomes available, the running request is stopped and its priority
            // raised one step for the next start: LOW_POWER to BALANCED_POWER_ACCURACY,
            // BALANCED_POWER_ACCURACY to HIGH_ACCURACY; other priorities stay as they are.
            stopLocationUpdates();

            final int priority = locationRequest.getPriority();
            switch (priority) {
                case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    break;
                case LocationRequest.PRIORITY_LOW_POWER:
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    break;
            }
        }
        super.onLocationAvailability(locationAvailability);
    }

}
