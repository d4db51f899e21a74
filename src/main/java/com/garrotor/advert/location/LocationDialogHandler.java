/*
 * Checks through Google Play services whether the device's location settings meet a high-accuracy
 * or low-power request. When the user can fix them, it shows the system resolution dialog over the
 * given Activity. showLocationDialog rejects any context that is not an Activity, then
 * requestLocationSettings builds and connects a GoogleApiClient and sends a settings check.
 * Results arrive asynchronously through the callback kept in a shared field, so a later call
 * changes who receives earlier pending results. The callback gets SETTINGS_REQUEST_MADE just
 * before the dialog starts, and SETTINGS_ERROR for a bad context, a failed connection or settings
 * that cannot be changed.
 */
package com.garrotor.advert.location;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.permissions.PermissionHelper;

@SuppressWarnings("WeakerAccess")
public class LocationDialogHandler {
    private static final String logTag = "LocationDialogHandler";
    /**
     * Receiver for asynchronous results, replaced on every requestLocationSettings call; it may be
     * null, so each use checks it.
     */
    LocationDialogCallback callback;
    /**
     * Once true, later RESOLUTION_REQUIRED results in this instance start no dialog; nothing in
     * this class clears it.
     */
    boolean settingsRequested = false;
    private static final int resolutionRequestCode = 9090;

    public enum LocationDialogResult {
        /**
         * Means the resolution dialog was about to be started, not that the user accepted it.
         */
        SETTINGS_REQUEST_MADE,
        SETTINGS_ERROR
    }

    public LocationDialogHandler() {
    }

    public void showLocationDialog(final Context context, LocationDialogCallback callback) {
        // startResolutionForResult needs an Activity, so any other Context ends here with
        // SETTINGS_ERROR and no client is built.
        if (!(context instanceof Activity)) {
            Logger.logWarning(logTag, "Invalid context passed!");

            if (callback != null) {
                callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
            }
            return;
        }

        requestLocationSettings(context, callback);
    }

    private void requestLocationSettings(final Context context, LocationDialogCallback callback) {
        this.callback = callback;
        GoogleApiClient googleApiClient = null;
        // Set only after connect() returns, so an exception while building or connecting skips the
        // settings check; that path only logs and tells the callback nothing.
        boolean googleApiClientCreated = false;

        try {
            googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Logger.logDebug(logTag, "GoogleApiClient -Successfully connected!");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Logger.logDebug(logTag, "GoogleApiClient - Connection suspended!");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Logger.logDebug(logTag, "GoogleApiClient - Connection failed!");
                        // Reads the field, not the parameter, so the most recently registered
                        // callback is the one told.
                        if (LocationDialogHandler.this.callback != null) {
                            LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                        }
                    }
                })
                .build();

            googleApiClient.connect();
            googleApiClientCreated = true;
        } catch (Throwable ex) {
            AdSdkLogger.logDebug("GoogleApiClient error: " + ex.getMessage());
        }

        if (googleApiClient != null && googleApiClientCreated) {
            LocationRequest locationRequest = LocationRequest.create();

            // High accuracy is requested only when the manifest declares fine location.
            if (PermissionHelper.manifestIncludesFineLocation(context)) {
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else {
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            }

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        // Only two status codes are handled; any other status, including settings
                        // that already suffice, produces no callback.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    if (!settingsRequested) {
                                        if (LocationDialogHandler.this.callback != null) {
                                            LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_REQUEST_MADE);
                                        }

                                        // Set before the dialog is started, so if
                                        // startResolutionForResult throws, the flag stays set and
                                        // the callback has already heard SETTINGS_REQUEST_MADE;
                                        // the exception is only logged.
                                        settingsRequested = true;
                                        // The Activity receives the outcome in onActivityResult
                                        // with request code 9090; this class does not observe
                                        // it.
                                        status.startResolutionForResult((Activity) context, resolutionRequestCode);
                                    }
                                } catch (Exception ex) {
                                    Logger.logDebug(logTag, "Cannot show dialog!");
                                }

                                break;

                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // The settings cannot be fixed from a dialog, so the caller gets
                                // SETTINGS_ERROR.
                                if (LocationDialogHandler.this.callback != null) {
                                    LocationDialogHandler.this.callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                                }

                                break;
                        }
                    }
                });
        }
    }
}
