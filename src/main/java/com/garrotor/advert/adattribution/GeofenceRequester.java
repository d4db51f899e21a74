/*
 * Adds or removes geofences through the Google Play services location API, one request at a time.
 * Each public entry point checks its input and the inProgress flag, stores the request type,
 * geofence list and listener in fields, and then calls connect. The client's onConnected callback
 * runs executeRequest, and its pending result comes back through onResult to handleStatus. The
 * listener is told of success or failure once and then cleared. finishRequest or
 * onConnectionFailed drops the client and clears inProgress so the next request can start.
 */
package com.garrotor.advert.adattribution;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the report geofences operations
 *
 */
class GeofenceRequester
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    /**
     * Names the pending operation and is passed back to the listener, so one callback can tell
     * add, remove and remove-all results apart.
     */
    public enum RequestType { ADD_LIST, REMOVE_LIST, REMOVE_ALL }

    private final Context context;
    /**
     * Built lazily by getApiClient and set back to null when a request finishes or its connection
     * fails, so the next request builds a new client.
     */
    private GoogleApiClient client = null;
    private RequestType requestType;
    List<Geofence> geofences = null;
    private GeofenceRequestCallback listener = null;
    /**
     * Set when a request starts and cleared when it finishes or its connection fails. While it is
     * set, addGeofences, removeGeofences and removeAllGeofences fail at once with
     * IllegalStateException.
     */
    boolean inProgress = false;
    /**
     * The operation execute() runs: 0 add geofences, 1 remove them, 2 query (not offered by the
     * location API, so it is reported as failed). Its outcome goes to callback.
     */
    int operation;
    /**
     * Listener used by execute: it gets the query failure directly, and otherwise becomes the
     * listener for the add or remove.
     */
    GeofenceRequestCallback callback;

    /**
     * Creates a {@link GeofenceRequester}
     * @param context app context
     */
    public GeofenceRequester(Context context) {
        this.context = context;
    }

    /**
     * Builds the client on first use, with the location API and this object as the connection
     * callbacks. Any Throwable while building is logged as a permission problem and yields null,
     * leaving client unset.
     */
    private GoogleApiClient getApiClient() {
        try {
            if (client == null) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);

                client = builder.addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
        } catch (Throwable e) {
            Logger.logWarning("Please add/enable Location Permission");
            return null;
        }

        return client;
    }

    /**
     * Report list of geofences to be monitored
     * @param googleGeofences- list of geofences to be monitored
     * @param geofenceRequestListener- listener for report geofences operation results
     */
    public void addGeofences(List<Geofence> googleGeofences,
        GeofenceRequestCallback geofenceRequestListener) {

        // A null or empty list fails at once without touching inProgress, so the caller can retry.
        if (googleGeofences == null || googleGeofences.size() == 0) {
            geofenceRequestListener.onRequestFailure(RequestType.ADD_LIST,
                    new IllegalArgumentException("list of geofences is empty"));

            return;
        }

        if (inProgress) {
            geofenceRequestListener.onRequestFailure(RequestType.ADD_LIST,
                    new IllegalStateException("request operation already in progress"));

            return;
        }

        // The fields are filled before connect because the result arrives later through
        // onConnected and executeRequest, which read them.
        inProgress = true;
        requestType = RequestType.ADD_LIST;
        geofences = googleGeofences;
        listener = geofenceRequestListener;

        try {
            connect();
        } catch(Exception e) {
            Logger.logWarning("Please add/enable Location Permission");

            // Any exception that escapes connect is reported to the listener as a missing
            // permission.
            geofenceRequestListener.onRequestFailure(RequestType.ADD_LIST,
                    new IllegalStateException("No permission"));
        }
    }

    /**
     * Stop monitoring list of geofences
     * @param googleGeofences- list of geofences already monitored
     * @param geofenceRequestListener- listener for stop monitoring geofences operation results
     */
    public void removeGeofences(List<Geofence> googleGeofences,
        GeofenceRequestCallback geofenceRequestListener) {

        if (googleGeofences == null || googleGeofences.size() == 0) {
            geofenceRequestListener.onRequestFailure(RequestType.REMOVE_LIST,
                    new IllegalArgumentException("list of geofences is empty"));

            return;
        }

        if (inProgress) {
            geofenceRequestListener.onRequestFailure(RequestType.REMOVE_LIST,
                    new IllegalStateException("request operation already in progress"));

            return;
        }

        inProgress = true;
        requestType = RequestType.REMOVE_LIST;
        geofences = googleGeofences;
        listener = geofenceRequestListener;

        try {
            connect();
        } catch(Exception e) {
            Logger.logWarning("Please add/enable Location Permission");

            geofenceRequestListener.onRequestFailure(RequestType.REMOVE_LIST,
                    new IllegalStateException("No permission"));
        }
    }

    /**
     * Stop monitoring all previously added geofences
     * @param geofenceRequestListener- listener for stop monitoring all geofences operation results
     */
    public void removeAllGeofences(GeofenceRequestCallback geofenceRequestListener) {

        if (inProgress) {
            geofenceRequestListener.onRequestFailure(RequestType.REMOVE_ALL,
                    new IllegalStateException("request operation already in progress"));

            return;
        }

        inProgress = true;
        requestType = RequestType.REMOVE_ALL;
        // Remove-all needs no list, because executeRequest removes by the shared geofence
        // PendingIntent instead.
        geofences = null;
        listener = geofenceRequestListener;

        try {
            connect();
        } catch(Exception e) {
            Logger.logWarning("Please add/enable Location Permission");

            geofenceRequestListener.onRequestFailure(RequestType.REMOVE_ALL,
                    new IllegalStateException("No permission"));
        }
    }

    /**
     * Runs the operation set in the fields (see operation); inProgress is set by the caller.
     */
    void execute() {
        // Operation 2 never reaches the API: inProgress is cleared and the callback gets
        // UnsupportedOperationException at once.
        if (operation == 2) {
            inProgress = false;
            callback.onComplete(operation, new UnsupportedOperationException("geofences cannot be queried"));
            return;
        }
        // Every value other than 2 that is not 0 counts as a removal, e.g. operation 1 gives
        // REMOVE_LIST. The geofences field must already hold the list, since executeRequest reads
        // it.
        requestType = operation == 0 ? RequestType.ADD_LIST : RequestType.REMOVE_LIST;
        listener = callback;
        connect();
    }

    /**
     * Connect to google play services location api
     */
    private void connect() {
        // When the client cannot be built, the listener is told and the request ends at once.
        if (getApiClient() != null) {
            try {
                // Connecting is asynchronous: success calls onConnected and failure calls
                // onConnectionFailed. An exception thrown here is only logged.
                getApiClient().connect();
            } catch ( Exception e ) {
                Logger.logError("Cannot connect to Location service!");
            }
        } else {
            // The listener is cleared after each report, and later callbacks check it for null
            // first, so one request cannot notify it twice.
            if (listener != null) {
                listener.onRequestFailure(requestType, new IllegalStateException("No Permission"));

                listener = null;
            }

            finishRequest();
        }
    }

    /**
     * Request to report/stop monitoring a list of geofences or request to stop
     * monitoring all previously added geofences
     */
    private void executeRequest() {

        try {
            // ADD_LIST registers the list with the PendingIntent from SupportServiceUtils.
            // REMOVE_LIST removes by each geofence's request id, and REMOVE_ALL removes by that
            // same PendingIntent. In each case this object receives the result.
            switch (requestType) {
                case ADD_LIST:
                    GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                            .addGeofences(geofences).build();

                    PendingIntent geofenceTransitionPendingIntent = SupportServiceUtils.createGeofenceIntent(context);

                    LocationServices.GeofencingApi.addGeofences(client, geofencingRequest,
                            geofenceTransitionPendingIntent).setResultCallback(this);

                    break;
                case REMOVE_LIST:
                    List<String> idsList = new ArrayList<>(geofences.size());

                    for (Geofence geofence : geofences) {
                        idsList.add(geofence.getRequestId());
                    }

                    LocationServices.GeofencingApi.removeGeofences(client, idsList).setResultCallback(this);

                    break;
                case REMOVE_ALL:
                    PendingIntent geofenceIntent = SupportServiceUtils.createGeofenceIntent(context);

                    LocationServices.GeofencingApi.removeGeofences(client, geofenceIntent).setResultCallback(this);

                    break;
            }
        } catch(Exception e) {
            // A failure while building or sending the request ends it here, reported to the
            // listener as a missing permission.
            Logger.logWarning("Please add/enable Location Permission");

            if (listener != null) {
                listener.onRequestFailure(requestType, new IllegalStateException("No Permission"));

                listener = null;
            }

            finishRequest();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs only after a successful connect, so the client is connected when executeRequest
        // uses it.
        executeRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clears the state and the client so that a new request can start, then reports the
        // failure.
        inProgress = false;
        client = null;

        if (listener != null) {
            listener.onRequestFailure(requestType, new IllegalStateException("request operation failed"));

            listener = null;
        }
    }

    @Override
    public void onResult(Status status) {
        handleStatus(status);
    }

    /**
     * Process the result of report/stop geofences operation
     * @param status- Result of the operation represented by {@link Status}
     */
    public void handleStatus(Status status) {
        // Any code other than SUCCESS becomes a failure whose message includes the numeric status
        // code.
        int statusCode = status.getStatus().getStatusCode();

        // Retrieve GeofenceStatusCodes from status
        if (statusCode == GeofenceStatusCodes.SUCCESS) {
            if (listener != null) {
                listener.onRequestSuccess(requestType);

                listener = null;
            }
        } else {
            if (listener != null) {
                listener.onRequestFailure(requestType, new IllegalStateException(
                        "request operation failed, status code:" + statusCode));

                listener = null;
            }
        }

        finishRequest();
    }

    /**
     * Completed operation, clean up resources
     */
    private void finishRequest() {
        try {
            // A failure to disconnect is only logged, and the state below is reset anyway.
            getApiClient().disconnect();
        } catch(Exception e) {
            Logger.logWarning("Please add/enable Location Permission");
        }

        inProgress = false;
        client = null;

        // On every path that reaches here after a remove-all, the shared geofence PendingIntent is
        // also cancelled, whether the removal succeeded or failed.
        if (requestType == RequestType.REMOVE_ALL) {
            SupportServiceUtils.createGeofenceIntent(context).cancel();
        }
    }
}
