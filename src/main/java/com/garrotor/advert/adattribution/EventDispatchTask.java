package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.HttpConnections;
import com.garrotor.advert.internal.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Dispatches attribution events to the attribution server: the new events (if any) are stored
 * first, then every waiting event is posted, in batches, and removed once the server took it.
 * Events the server could not take stay stored for the next dispatch.
 */
class EventDispatchTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Bounds each request body: 120 waiting events go out as posts of 50, 50 and 20.
	 */
	private static final int BATCH_SIZE = 50;

	private final Context context;
	private final List<? extends GeofenceEvent> events;
	/**
	 * The wake lock the caller holds for this dispatch.
	 */
	final int wakeLockId;

	EventDispatchTask(Context context, List<? extends GeofenceEvent> events) {
		this.context = context.getApplicationContext();
		this.events = events;
		this.wakeLockId = 0;
	}

	/**
	 * Dispatches the stored events only.
	 */
	EventDispatchTask(Context context, int wakeLockId) {
		this.context = context.getApplicationContext();
		this.events = null;
		this.wakeLockId = wakeLockId;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return dispatch();
	}

	/**
	 * @return true when no event is left waiting
	 */
	final boolean dispatch() {
		EventStore store = EventStore.get(context);
		try {
			if (events != null && !events.isEmpty()) {
				// Stored before any post, so a failed post leaves them for the next dispatch.
				store.add(events);
			}
		} catch (Exception e) {
			Logger.logError("EventDispatchTask - cannot store events: " + e.getMessage());
			// Nothing is posted when storing fails; the new events are lost, but older waiting
			// ones stay.
			return false;
		}
		while (true) {
			List<Long> rowIds = EventStore.newIdList();
			JSONArray batch = store.pending(BATCH_SIZE, rowIds);
			// An empty batch is the normal end, reached after the last batch was deleted.
			if (rowIds.isEmpty()) {
				return true;
			}
			if (!post(batch)) {
				// Stops at the first failed post, so the loop never spins against a failing
				// server.
				return false;
			}
			// Deleted only after a 2xx status; a crash between post and delete sends the batch
			// again.
			store.delete(rowIds);
		}
	}

	private boolean post(JSONArray batch) {
		HttpURLConnection connection = null;
		try {
			JSONObject body = new JSONObject();
			body.put("events", batch);
			GeofencePostEventsRequest request = new GeofencePostEventsRequest();
			request.post(context, body.toString());
			HttpConnections.Config config = new HttpConnections.Config();
			config.doOutput = true;
			connection = request.createConnection(VerveAdSDK.instance().getAttributionServerUrl(), config, context);
			int status = connection.getResponseCode();
			Logger.logDebug("EventDispatchTask - posted " + batch.length() + " event(s), status " + status);
			// Any status outside 200–299, e.g. 304 or 500, keeps the batch stored.
			return status >= 200 && status < 300;
		} catch (JSONException e) {
			Logger.logError("EventDispatchTask - cannot build events: " + e.getMessage());
			return false;
		} catch (Throwable e) {
			Logger.logWarning("EventDispatchTask - cannot post events: " + e.getMessage());
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
