/*
 * Static helpers that announce beacon-monitoring state. Start, stop and not-supported each send a
 * LocalBroadcastManager intent and a text message through SupportServiceUtils.sendMessage. An exit
 * is stored as a GeofenceEvent by GeofenceEventTask and also reported as a message.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BeaconEventHandler {
	/**
	 * Notifies that beacon monitoring was started
	 *
	 * @param context Context
	 */
	public static void notifyStarted(final Context context) {
		// The start notice is sent only while VerveSupportService reports running; the stop and
		// not-supported notices are unconditional.
		if (VerveSupportService.isRunning()) {
			LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("BEACON_STARTED"));
			SupportServiceUtils.sendMessage(context.getApplicationContext(), getEventMessage(GeofenceEvent.EventType.START, null));
		}
	}

	/**
	 * Notifies that beacon monitoring was stopped
	 *
	 * @param context Context
	 */
	public static void notifyStopped(final Context context) {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("BEACON_STOPPED"));
		SupportServiceUtils.sendMessage(context.getApplicationContext(), getEventMessage(GeofenceEvent.EventType.END, null));
	}

	/**
	 * Notifies that beacon monitoring is not supported on the device
	 *
	 * @param context Context
	 */
	public static void notifyNotSupported(final Context context) {
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("BEACON_NOT_SUPPORTED"));
		SupportServiceUtils.sendMessage(context.getApplicationContext(), getEventMessage(GeofenceEvent.EventType.NOT_SUPPORTED, null));
	}

	/**
	 * Triggered when exited a region
	 *
	 * @param context Context
	 */
	public static void notifyExit(final Context context, final String uuid, final String major) {
		notifyEvent(context, GeofenceEvent.EventType.EXIT, uuid, major);
	}

	/**
	 * A null or empty uuid or major throws IllegalArgumentException before anything is recorded or
	 * sent. The event gets the current time and type "iBeacon". THREAD_POOL_EXECUTOR lets the task
	 * run alongside other AsyncTasks instead of waiting on the serial default.
	 */
	private static void notifyEvent(final Context context, final GeofenceEvent.EventType eventType, final String uuid, final String major) {
		if (uuid == null || uuid.length() == 0) {
			throw new IllegalArgumentException("invalid id");
		}
		if (major == null || major.length() == 0) {
			throw new IllegalArgumentException("invalid name");
		}

		final Context appContext = context.getApplicationContext();
		List<GeofenceEvent> events = new ArrayList<GeofenceEvent>(1);
		events.add(new GeofenceEvent(eventType, new Date(), "iBeacon", uuid, major));
		new GeofenceEventTask(appContext, events).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		SupportServiceUtils.sendMessage(appContext, getEventMessage(eventType, uuid));
	}

	/**
	 * uuid appears only in ENTER and EXIT messages; types without a case return null. Example:
	 * EXIT with "u1" gives "Exited iBeacon beacon: u1".
	 */
	private static String getEventMessage(final GeofenceEvent.EventType eventType, final String uuid) {
		String eventMessage = null;
		switch (eventType) {
			case NOT_SUPPORTED:
				eventMessage = "Beacon monitoring is not supported on this device";
				break;
			case ENTER:
				eventMessage = String.format("Entered %1$s beacon: %2$s", "iBeacon", uuid);
				break;
			case EXIT:
				eventMessage = String.format("Exited %1$s beacon: %2$s", "iBeacon", uuid);
				break;
			case START:
				eventMessage = String.format("Start monitoring %1$s beacons", "iBeacon");
				break;
			case END:
				eventMessage = String.format("End monitoring %1$s beacons", "iBeacon");
				break;
		}
		return eventMessage;
	}

}
