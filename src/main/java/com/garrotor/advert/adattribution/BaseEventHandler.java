package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Reports the attribution events of the outside place/beacon platforms: the event is dispatched to
 * the attribution server and told to the user. A platform is given by its source number: 0
 * iBeacon, 1 Swirl.
 */
public class BaseEventHandler {

	/**
	 * The index is the source number, 0 iBeacon and 1 Swirl; getSource depends on this order.
	 */
	private static final String[] SOURCES = {"iBeacon", GeofenceEventRecord.SWIRL};

	protected BaseEventHandler() {
	}

	/**
	 * @return the name of the source number
	 */
	protected static String getSource(int source) {
		// An out-of-range number, e.g. 5 or -1, falls back to iBeacon rather than failing.
		return source >= 0 && source < SOURCES.length ? SOURCES[source] : SOURCES[0];
	}

	/**
	 * @return the local broadcast action telling the app of a change of the source, e.g.
	 * "SWIRL_STARTED"
	 */
	protected static String getFormattedAction(int source, String reason) {
		// Locale.US keeps upper-casing the same on every device; under a Turkish locale "i" would
		// not become "I".
		return String.format(Locale.US, "%s_%s", getSource(source).toUpperCase(Locale.US), reason);
	}

	protected static void reportStartEvent(Context context, int source) {
		reportEvent(context, getSource(source), GeofenceEvent.EventType.START, null, null);
	}

	protected static void reportEndEvent(Context context, int source) {
		reportEvent(context, getSource(source), GeofenceEvent.EventType.END, null, null);
	}

	protected static void reportDeviceNotSupported(Context context, int source) {
		reportEvent(context, getSource(source), GeofenceEvent.EventType.NOT_SUPPORTED, null, null);
	}

	protected static void reportExitEvent(Context context, String source, String extId, String extName) {
		reportEvent(context, source, GeofenceEvent.EventType.EXIT, extId, extName);
	}

	/**
	 * Enter and exit events need the id of the place; they are dropped without it.
	 */
	protected static void reportEvent(Context context, String source, GeofenceEvent.EventType eventType, String extId, String extName) {
		if ((eventType == GeofenceEvent.EventType.ENTER || eventType == GeofenceEvent.EventType.EXIT) && TextUtils.isEmpty(extId)) {
			Logger.logWarning("BaseEventHandler - invalid id: " + extId);
			return;
		}
		// Application context, since the task and the notification outlive the caller.
		Context appContext = context.getApplicationContext();
		List<GeofenceEvent> events = new ArrayList<>(1);
		events.add(new GeofenceEvent(eventType, new Date(), source, extId, extName));
		try {
			// Storing happens inside the task, so a rejected task means the event never reaches
			// the store; the notification below is still shown.
			new EventDispatchTask(appContext, events).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException e) {
			Logger.logError("Cannot Execute task: " + e.getMessage());
		}
		SupportServiceUtils.showNotification(appContext, getNotificationText(eventType, source, extId));
	}

	/**
	 * @return the text telling the user of the event, or null for events not told
	 */
	protected static String getNotificationText(GeofenceEvent.EventType eventType, String source, String id) {
		switch (eventType) {
			case START:
				return String.format("Start monitoring %1$s places", source);
			case END:
				return String.format("End monitoring %1$s places", source);
			case ENTER:
				return String.format("Entered %1$s place: %2$s", source, id);
			case EXIT:
				return String.format("Exited %1$s place: %2$s", source, id);
			case NOT_SUPPORTED:
				return String.format("%1$s monitoring is not supported on this device", source);
			// Any event type not listed gives null text.
			default:
				return null;
		}
	}
}
