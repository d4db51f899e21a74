/*
 * Performs one geofence request at a time, add, remove-by-list or remove-all, over a
 * LocationClient connection. Each public request stores its type, list and callback, sets
 * inProgress and connects; onConnected then issues the stored request. The add and remove-by-list
 * result methods report to the stored callback, clear inProgress and disconnect; onDisconnected
 * drops the client so the next request builds a new one. A request made while another is in
 * progress, or with an empty list, fails at once through the caller's callback.
 */
package com.garrotor.advert.geofence;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.garrotor.advert.internal.VerveLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to make asynchronous location client requests, handle connection and disconnection of location client.
 */
class GeofenceRequester implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {

	/**
	 * Created lazily by getClient and reset to null by onDisconnected.
	 */
	private LocationClient client = null;
	private Context context;
	/**
	 * Written by the public methods before connecting and read in onConnected and the result
	 * methods; a second request would overwrite it, which is why inProgress blocks overlap.
	 */
	private GeofenceRequester$RequestType requestType;
	private List<com.google.android.gms.location.d> geofences = null;
	private GeofenceRequestCallback callback = null;
	/**
	 * Set when a request starts, cleared by the result methods, onDisconnected or
	 * onConnectionFailed.
	 */
	private boolean inProgress = false;

	public GeofenceRequester(Context mContext) {
		this.context = mContext;
	}

	private GooglePlayServicesClient getClient() {
		if (client == null) {
			client = new LocationClient(context, this, this);
		}
		return client;
	}

	/**
	 * Start a request for geofence monitoring by calling LocationClient.connect().
	 */
	public void addGeofences(List<com.google.android.gms.location.d> geofences, GeofenceRequestCallback callback) {
		// An empty or null list fails without touching inProgress, so a request already running is
		// unaffected; the callback is called directly and must not be null.
		if ((geofences == null) || (geofences.size() == 0)) {
			callback.onRequestFailed(GeofenceRequester$RequestType.ADD_LIST, new IllegalArgumentException("list of geofences is empty"));	
		} else {
			if (!inProgress) {
				inProgress = true;
				this.requestType = GeofenceRequester$RequestType.ADD_LIST;
				this.geofences = geofences;
				this.callback = callback;
				connect2();
			} else {
				callback.onRequestFailed(GeofenceRequester$RequestType.ADD_LIST, new IllegalStateException("request operation already in progress"));	
			}
		}
	}

	public void removeGeofences(List<com.google.android.gms.location.d> geofences, GeofenceRequestCallback callback) {
		if ((geofences == null) || (geofences.size() == 0)) {
			callback.onRequestFailed(GeofenceRequester$RequestType.REMOVE_LIST, new IllegalArgumentException("list of geofences is empty"));	
		} else {
			if (!inProgress) {
				inProgress = true;
				this.requestType = GeofenceRequester$RequestType.REMOVE_LIST;
				this.geofences = geofences;
				this.callback = callback;
				connect2();
			} else {
				callback.onRequestFailed(GeofenceRequester$RequestType.REMOVE_LIST, new IllegalStateException("request operation already in progress"));	
			}
		}
	}

	public void removeAllGeofences(GeofenceRequestCallback callback) {
		if (!inProgress) {
			inProgress = true;
			this.requestType = GeofenceRequester$RequestType.REMOVE_ALL;
			this.geofences = null;
			this.callback = callback;
			connect2();
		} else {
			callback.onRequestFailed(GeofenceRequester$RequestType.REMOVE_ALL, new IllegalStateException("request operation already in progress"));	
		}
	}

	/*
	 * Create a PendingIntent that triggers GeofenceTransitionService when a
	 * geofence transition occurs.
	 */
	private PendingIntent getTransitionPendingIntent() {
		final Intent serviceIntent = new Intent(context, GeofenceTransitionService.class);
		// Request code 0 and the same intent each time give a matching PendingIntent, so
		// REMOVE_ALL reaches geofences added through ADD_LIST; FLAG_UPDATE_CURRENT reuses an
		// existing one.
		return PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceIds) {
		if (LocationStatusCodes.SUCCESS == statusCode) {
			callback.onGeofencesAdded(geofenceIds);
		} else {
			final StringBuilder info = new StringBuilder();
			info.append("onAddGeofencesResult() - failed - statusCode:").append(statusCode);
			if (geofenceIds != null) {
				info.append("geofences:");
				for (String id : geofenceIds) {
					info.append(id).append("\n");
				}
			}
			VerveLogger.warn(info.toString());
			callback.onRequestFailed(GeofenceRequester$RequestType.ADD_LIST, new GeofenceAddException(statusCode));
		}
		// Cleared only after the callback returns, so a new request started on this requester from
		// inside the callback finds inProgress still set.
		inProgress = false;
		// Each request gets its own connection, closed once its result arrives.
		getClient().disconnect();
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
		// no-op
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceIds) {
		if (LocationStatusCodes.SUCCESS == statusCode) {
			callback.onGeofencesRemoved(geofenceIds);
		} else {
			final StringBuilder info = new StringBuilder();
			info.append("onRemoveGeofencesByRequestIdsResult() - failed - statusCode:").append(statusCode);
			if (geofenceIds != null) {
				info.append("geofences:");
				for (String id : geofenceIds) {
					info.append(id).append("\n");
				}
			}
			VerveLogger.warn(info.toString());
			callback.onRequestFailed(GeofenceRequester$RequestType.REMOVE_LIST, new GeofenceRemoveException(statusCode));
		}
		inProgress = false;
		getClient().disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {

		VerveLogger.verbose("onConnected() - requestType:"+requestType);

		// requestType is always set before connect2, so it matches the request that opened this
		// connection.
		switch (requestType) {

		case ADD_LIST:
			client.addGeofences(geofences, getTransitionPendingIntent(), this);
			break;

		case REMOVE_LIST:
			// Removal by list works with the strings that each element's a() returns, one per
			// element.
			final List<String> requestIds = new ArrayList<String>(geofences.size());
			for (com.google.android.gms.location.d g : geofences) {
				requestIds.add(g.a());
			}
			client.removeGeofences(requestIds, this);
			break;

		case REMOVE_ALL:
			// Removes whatever was registered with the transition PendingIntent, without needing
			// the list.
			client.removeGeofences(getTransitionPendingIntent(), this);
			break;

		default:
			break;
		}

	}

	@Override
	public void onDisconnected() {
		inProgress = false;
		// Dropping the client makes getClient build a new LocationClient for the next request.
		client = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// A resolution can only be started from an Activity context; with any other context
		// nothing is started and the callback is not told.
		if (result.hasResolution()) {
			if (context instanceof Activity) {
				try {
					result.startResolutionForResult((Activity) context, GeofenceUtils.REQUEST_CODE_CONNECTION_FAILED);
				} catch (SendIntentException x) {
					VerveLogger.error("onConnectionFailed() - failed to resume client connection", x);
				}
			}

		} else {
			VerveLogger.warn("onConnectionFailed() - failed to connect, error code: " + result.getErrorCode());
			// Without a resolution the caller learns the failure with the stored request type and
			// error code.
			callback.onRequestFailed(requestType, new GeofenceConnectionException(result.getErrorCode()));
		}

		// Cleared on every path, so a new request may start even while a resolution is still
		// running.
		inProgress = false;
	}

	// Immediately connect to the client. This will initiate the callback to the implementing class.
	private void connect2() {
		// Connecting leads to onConnected or onConnectionFailed, and those carry out the stored
		// request.
		getClient().connect();
	}

}
