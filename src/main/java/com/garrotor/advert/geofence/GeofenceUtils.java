package com.garrotor.advert.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.geofence.GeofenceEvent.EventType;
import com.garrotor.advert.geofence.GeofenceEvent.MonitoredType;
import com.garrotor.advert.geofence.GeofenceRequester.RequestType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Geofencing utilities class.
 * 
 */
public class GeofenceUtils {

    /**
     * Checks device for Play Services APK.
     * 
     * @param context
     *            Context used for the check
     * @return true if Google Play Services is available, otherwise false
     */
    public static boolean isPlayServicesAvailable(Context context) {
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
    }

    /**
     * Starts or stops the background service.
     * 
     * @param context
     *            Context used to start service.
     */
    public static void updateBackgroundService(Context context) {
        // start background service if not running and feature is active and google play services available
        if (!GeofenceBackgroundService.isRunning() && GeofenceSettings.isActiveGeofencingEnabled(context)
                && GeofenceUtils.isPlayServicesAvailable(context)) {

            Context appContext = context.getApplicationContext();

            Intent serviceIntent = new Intent(appContext, GeofenceBackgroundService.class);
            // The service tells the two requests apart by action. Both go through startService, so
            // "start" and "stop" must match what GeofenceBackgroundService handles.
            serviceIntent.setAction("start");

            appContext.startService(serviceIntent);
        }
        // stop background service if running and feature is not active
        if (GeofenceBackgroundService.isRunning() && !GeofenceSettings.isActiveGeofencingEnabled(context)) {

            Context appContext = context.getApplicationContext();

            Intent serviceIntent = new Intent(appContext, GeofenceBackgroundService.class);
            serviceIntent.setAction("stop");

            appContext.startService(serviceIntent);
        }

    }

    /**
     * Adds the given geofences.
     * 
     * @param context
     *            Passed in context. Do not hold on to this context to avoid Activity memory leak.
     * @param geofenceList
     *            List of geofences used to be added.
     * @param optionalCallback
     *            Callback from geofence service call.
     */
    static void addGeofences(Context context, List<Geofence> geofenceList, GeofenceRequestCallback optionalCallback) {

        // optionalCallback is dereferenced here without a null check, so despite its name a null
        // callback throws a NullPointerException when Play Services are missing. The same applies
        // in removeGeofences and removeAllGeofences.
        if (!isPlayServicesAvailable(context)) {
            optionalCallback.onResult(RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }

        // The requester gets the application context so the caller's Activity is not kept alive
        // while the asynchronous request is pending.
        Context appContext = context.getApplicationContext();
        GeofenceRequester requester = new GeofenceRequester(appContext);

        requester.addGeofences(geofenceList, optionalCallback);

    }

    /**
     * Removes the given geofences.
     * 
     * @param context
     *            Passed in context. Do not hold on to this context to avoid Activity memory leak
     * @param geofenceList
     *            List of geofences used to be removed.
     * @param optionalCallback
     *            Callback from geofence service call.
     */
    static void removeGeofences(Context context, List<Geofence> geofenceList, GeofenceRequestCallback optionalCallback) {

        if (!isPlayServicesAvailable(context)) {
            optionalCallback.onResult(RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();
        GeofenceRequester requester = new GeofenceRequester(appContext);

        requester.removeGeofences(geofenceList, optionalCallback);

    }

    /**
     * Removes all geofences.
     * 
     * @param context
     *            Passed in context. Do not hold on to this context to avoid Activity memory leak
     * @param optionalCallback
     *            Callback from geofence service call.
     */
    static void removeAllGeofences(Context context, GeofenceRequestCallback optionalCallback) {

        if (!isPlayServicesAvailable(context)) {
            optionalCallback.onResult(RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();
        GeofenceRequester requester = new GeofenceRequester(appContext);

        requester.removeAllGeofences(optionalCallback);
    }

    /**
     * Converts list of geofence regions to a list of android gms geofences.
     * 
     * @param geofencingRegions
     *            Input list containing geofence regions to be converted.
     * @return Returns null or conversion of the input to {@link Geofence}.
     */
    static List<Geofence> toGeofenceList(List<GeofenceRegion> geofencingRegions) {
        List<Geofence> geofenceList = null;

        // A null input gives null, not an empty list, so callers must check the result. A non-null
        // empty input gives an empty list.
        if (geofencingRegions != null) {
            geofenceList = new ArrayList<Geofence>(geofencingRegions.size());
            for (GeofenceRegion geofenceRegion : geofencingRegions) {
                geofenceList.add(geofenceRegion.toGeofence());
            }
        }
        return geofenceList;
    }

    /**
     * Broadcasts events to logger and local broadcast receiver.
     * 
     * @param context
     *            Passed in context. Do not hold on to this context to avoid Activity memory leak
     * @param eventType
     *            Specifies the {@link EventType} that is broadcasted.
     * @param monitoredType
     *            Specifies the {@link MonitoredType} that is broadcasted. May be null.
     * @param triggeringFences
     *            List of trigerring geofence ids.
     * @param locationTriggered
     *            Location from geofencing call.
     */
    static void broadcastGeofenceEvent(Context context, final EventType eventType, MonitoredType monitoredType,
            String[] triggeringFences, Location locationTriggered) {

        Context appContext = context.getApplicationContext();

        // build list from geofence ids if given, otherwise from the location
        List<GeofenceEvent> logEventList;

        // Events come from the fence ids when any are given; an empty array is treated like null.
        // For example, ids {"a","b"} produce two events with the same type and monitored type,
        // each with its own timestamp.
        if (triggeringFences != null && triggeringFences.length > 0) {
            logEventList = new ArrayList<GeofenceEvent>(triggeringFences.length);
            for (String id : triggeringFences) {
                logEventList.add(new GeofenceEvent(eventType, new Date(), monitoredType, id));
            }

        } else {
            logEventList = new ArrayList<GeofenceEvent>(1);
            if (locationTriggered != null) {
                logEventList.add(new GeofenceEvent(eventType, new Date(), locationTriggered.getLatitude(),
                        locationTriggered.getLongitude()));
            } else {
                // With neither ids nor a location, exactly one event with null coordinates is
                // still logged, so each call records at least one event.
                logEventList.add(new GeofenceEvent(eventType, new Date(), null, null));
            }
        }

        // send events to logger
        new GeofenceEventLogger(appContext, logEventList).execute();

        // send event to local broadcast receiver
        sendLocalBroadcast(appContext, eventType.getBroadcastAction(appContext));

        // show status bar notification
        showGeofenceNotification(appContext, buildEventMessage(eventType, monitoredType, triggeringFences));

    }

    /**
     * Sends a local broadcast if diagnostic mode is on and action is not empty/null.
     * 
     * @param context
     *            Application's context
     * @param action
     *            Broadcast to be sent
     */
    static void sendLocalBroadcast(Context context, final String action) {
        // Nothing is sent unless diagnostic mode is on. A null or empty action, for example when
        // an event type has no broadcast action, is ignored rather than sent as an empty Intent.
        if (GeofenceSettings.isDiagnosticModeEnabled(context) && action != null && action.length() > 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    /**
     * Shows a geofence related notification.
     * 
     * @param context
     *            Passed in context. Do not hold on to this context to avoid Activity memory leak.
     * @param text
     *            The text of the notification.
     */
    static void showGeofenceNotification(Context context, String text) {
        // Notifications are only shown in diagnostic mode; a null text means there is nothing to
        // report.
        if (GeofenceSettings.isDiagnosticModeEnabled(context) && text != null) {

            // title of notification is the app's name
            if (context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0) {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context)
                                .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                                .setContentText(text).setSmallIcon(context.getApplicationInfo().icon);

                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // empty intent as the notification's content intent
                Intent reportingIntent = new Intent();
                // FLAG_CANCEL_CURRENT with request code 0 means each new notification cancels the
                // pending intent held by the previous one. Older notifications that are still
                // shown then carry a cancelled content intent.
                builder.setContentIntent(PendingIntent.getActivity(context, 0, reportingIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));

                long now = (new Date()).getTime();
                // Folds the 64-bit timestamp into an int the way Long.hashCode does, so each
                // notification gets its own id and never replaces an earlier one. Two calls within
                // the same millisecond produce the same id, and the second replaces the first.
                mNotificationManager.notify((int) (now ^ now >>> 32), builder.build());

            }

        }
    }

    /**
     * Returns a message for event logging.
     * 
     * @param eventType
     *            Type of event to be broadcasted.
     * @param monitoredType
     *            Type of geofence to monitor, may be null.
     * @param triggeringFences
     *            Triggered geofence ids.
     * @return the message, or null if monitoredType or triggeringFences is null
     */
    private static String buildEventMessage(EventType eventType, MonitoredType monitoredType, String[] triggeringFences) {
        String message = null;
        // Location-only events have no fence ids and so get no message. An event type not listed
        // below also leaves the message null.
        if (monitoredType != null && triggeringFences != null) {

            switch (eventType) {
                case START:
                    message =
                            String.format("Start monitoring %1$s(s): %2$s", monitoredType.toString(),
                                    TextUtils.join(",", triggeringFences));
                    break;
                case END:
                    message =
                            String.format("End monitoring %1$s(s): %2$s", monitoredType.toString(),
                                    TextUtils.join(",", triggeringFences));
                    break;
                case ENTER:
                    message =
                            String.format("Entered %1$s(s): %2$s", monitoredType.toString(),
                                    TextUtils.join(",", triggeringFences));
                    break;
                case EXIT:
                    message =
                            String.format("Exited %1$s(s): %2$s", monitoredType.toString(),
                                    TextUtils.join(",", triggeringFences));
                    break;

                default:
                    break;
            }
        }
        return message;
    }
}
