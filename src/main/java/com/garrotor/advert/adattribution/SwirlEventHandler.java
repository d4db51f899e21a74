package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Event handler used to report Swirl events
 */
public class SwirlEventHandler extends BaseEventHandler {
	/**
	 * Every report call in this class passes the same 1 as the first argument, and so does this
	 * action string.
	 */
	public static String getAction(final String reason) {
		return getFormattedAction(1, reason);
	}

	/**
	 * Use this method to report beacon/geofence start events
	 */
	public static void reportStartEvent(Context context) {
		reportStartEvent(context, 1);
	}

	/**
	 * Use this method to report beacon/geofence end events
	 */
	public static void reportEndEvent(Context context) {
		reportEndEvent(context, 1);
	}

	/**
	 * Use this method to report when the device does not support geofence or beacons
	 */
	public static void reportDeviceNotSupported(Context context) {
		reportDeviceNotSupported(context, 1);
	}

	/**
	 * Use this method to report beacon/geofence enter events
	 */
	public static void reportEnterEvent(Context context, String id, String data) {
		reportEvent(context, GeofenceEvent.EventType.ENTER, id, data);
	}

	/**
	 * Use this method to report beacon/geofence exit events
	 */
	public static void reportExitEvent(Context context, String id) {
		reportEvent(context, GeofenceEvent.EventType.EXIT, id, null);
	}

	/**
	 * A null or empty id is logged and dropped. Nothing is dispatched and no notification is
	 * shown.
	 */
	private static void reportEvent(Context context, GeofenceEvent.EventType eventType, String id, String data) {
		if (TextUtils.isEmpty(id)) {
			Logger.logWarning("SwirlEventHandler - invalid id: " + id);
			return;
		}

		// The application context goes to the background task and the notification, so neither
		// holds on to a caller's Activity.
		Context appContext = context.getApplicationContext();

		//dispatch event to server
		List<GeofenceEvent> eventsList = new ArrayList<>(1);
		eventsList.add(new GeofenceEventRecord(eventType, id, data));
		EventDispatchTask eventTask = new EventDispatchTask(appContext, eventsList);
		try {
			// Runs on the shared thread pool, not the serial default executor. A rejected task is
			// only logged, and the notification is still shown.
			eventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			Logger.logError("Cannot Execute task: " + e.getMessage());
		}

		//display notification to user
		SupportServiceUtils.showNotification(appContext, getNotificationText(eventType, "swirl", id));
	}
}
