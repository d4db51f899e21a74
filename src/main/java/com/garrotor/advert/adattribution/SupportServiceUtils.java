/*
 * Static helpers behind the attribution support service and geofencing. They check Play services
 * availability, start VerveSupportService with a sign extra, build the broadcast PendingIntent
 * that geofence transitions arrive on, and run add, remove and query geofence requests through
 * GeofenceRequester. recordGeofenceEvent is the common sink: it stores log entries on a background
 * task, sends a local broadcast and posts a notification, and the last two act only when the
 * geofence alert setting is on. Partner keywords are read from the settings store with a config
 * fallback.
 */
package com.garrotor.advert.adattribution;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.R;
import com.garrotor.advert.internal.SdkUtils;
import com.garrotor.advert.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SupportServiceUtils {

    /**
     * Time in ms of the last notification that got an alert; because it starts at 0, the first
     * notification is more than 5000 ms later and alerts.
     */
    private static long lastNotificationTime;

    /**
     * Mode 0 asks whether the status is SUCCESS; any other mode asks whether it is
     * SERVICE_VERSION_UPDATE_REQUIRED. Any throwable, for example from missing Play Services
     * classes, counts as false.
     */
    private static boolean checkPlayServices(Context context, int mode) {
        try {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            int isGooglePlayServicesAvailable = instance.isGooglePlayServicesAvailable(context);
            if (mode == 0) {
                return isGooglePlayServicesAvailable == ConnectionResult.SUCCESS;
            }
            return isGooglePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Used by the three monitoring entry points; a failure there is reported to the callback
     * instead of thrown.
     */
    private static boolean hasPlayServices(Context context) {
        return checkPlayServices(context, 0);
    }

    /**
     * Same SUCCESS check, open to other classes in the package.
     */
    static boolean isPlayServicesReady(Context context) {
        return checkPlayServices(context, 0);
    }

    /**
     * Builds an explicit VerveSupportService intent with action "start_support_service"; a
     * restricted service gets false before any intent is built.
     */
    public static boolean startSupportService(Context context, String sign) {
        if (SdkUtils.isServiceRestricted(context)) {
            return false;
        }
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, VerveSupportService.class);
        intent.setAction("start_support_service");
        return startSupportService(applicationContext, sign, intent);
    }

    /**
     * Returns true only when startService gave back a component; any exception, such as the
     * IllegalStateException Android raises for starts it refuses, counts as not started. The sign
     * extra is put on the caller's own intent.
     */
    public static boolean startSupportService(Context context, String sign, Intent intent) {
        if (SdkUtils.isServiceRestricted(context)) {
            return false;
        }
        ComponentName componentName = null;
        try {
            intent.putExtra("sign", sign);
            componentName = context.getApplicationContext().startService(intent);
        } catch (Exception e) {
            // reported as not started
        }
        return componentName != null;
    }

    static PendingIntent createGeofenceIntent(Context context) {
        Context applicationContext = context.getApplicationContext();
        // With FLAG_UPDATE_CURRENT, repeated calls reuse one pending intent and refresh its
        // extras. It is mutable, as Play services fills in the transition.
        return PendingIntent.getBroadcast(applicationContext, 0, new Intent(applicationContext, GeofenceTransitionBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Adds geofences through GeofenceRequester as operation 0; every failure is reported by
     * calling callback with 0 and an exception rather than thrown. Checks run in order: Play
     * services, then a null or empty list, then a request already in progress.
     */
    static void startMonitoring(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
        if (!hasPlayServices(context)) {
            callback.onComplete(0, new IllegalStateException("Google Play Services not available"));
            return;
        }
        GeofenceRequester requester = new GeofenceRequester(context.getApplicationContext());
        if (geofences == null || geofences.size() == 0) {
            callback.onComplete(0, new IllegalArgumentException("list of geofences is empty"));
            return;
        }
        if (requester.inProgress) {
            callback.onComplete(0, new IllegalStateException("request operation already in progress"));
            return;
        }
        requester.inProgress = true;
        requester.operation = 0;
        requester.geofences = geofences;
        requester.callback = callback;
        try {
            // Any exception from starting the request is reported as a missing permission.
            requester.execute();
        } catch (Exception e) {
            callback.onComplete(0, new IllegalStateException("No permission"));
        }
    }

    /**
     * Same checks and error reporting as startMonitoring, but as operation 1 to remove the given
     * geofences.
     */
    static void stopMonitoring(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
        if (!hasPlayServices(context)) {
            callback.onComplete(1, new IllegalStateException("Google Play Services not available"));
            return;
        }
        GeofenceRequester requester = new GeofenceRequester(context.getApplicationContext());
        if (geofences == null || geofences.size() == 0) {
            callback.onComplete(1, new IllegalArgumentException("list of geofences is empty"));
            return;
        }
        if (requester.inProgress) {
            callback.onComplete(1, new IllegalStateException("request operation already in progress"));
            return;
        }
        requester.inProgress = true;
        requester.operation = 1;
        requester.geofences = geofences;
        requester.callback = callback;
        try {
            requester.execute();
        } catch (Exception e) {
            callback.onComplete(1, new IllegalStateException("No permission"));
        }
    }

    /**
     * Operation 2 asks for the current geofences; there is no list to check, so geofences is set
     * to null.
     */
    static void queryGeofences(Context context, GeofenceRequestCallback callback) {
        if (!hasPlayServices(context)) {
            callback.onComplete(2, new IllegalStateException("Google Play Services not available"));
            return;
        }
        GeofenceRequester requester = new GeofenceRequester(context.getApplicationContext());
        if (requester.inProgress) {
            callback.onComplete(2, new IllegalStateException("request operation already in progress"));
            return;
        }
        requester.inProgress = true;
        requester.operation = 2;
        requester.geofences = null;
        requester.callback = callback;
        try {
            requester.execute();
        } catch (Exception e) {
            callback.onComplete(2, new IllegalStateException("No permission"));
        }
    }

    /**
     * Converts circular regions into Play services geofences keyed by region id, with transition
     * types 3 (enter 1 plus exit 2) and expiration -1, which never expires. BeaconRegion entries
     * are skipped, so three regions with one beacon give two geofences; a null list gives null.
     */
    static List<Geofence> toGeofences(List<GeofenceRegion> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Geofence> arrayList = new ArrayList<>(list.size());
        for (GeofenceRegion region : list) {
            if (!(region instanceof BeaconRegion)) {
                arrayList.add(new Geofence.Builder().setRequestId(region.id).setCircularRegion(region.latitude, region.longitude, region.radius).setTransitionTypes(3).setExpirationDuration(-1).build());
            }
        }
        return arrayList;
    }

    /**
     * Returns each region's getKey value in list order, one per region with beacons included, or
     * null for a null list.
     */
    static String[] toRequestIds(List<GeofenceRegion> list) {
        if (list == null) {
            return null;
        }
        String[] requestIds = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            requestIds[i] = list.get(i).getKey();
        }
        return requestIds;
    }

    /**
     * With no request ids, one entry is logged carrying the location's latitude and longitude, or
     * nulls when location is null; otherwise one entry per id is logged with the type and no
     * location. For event 4, type REGION and ids {"a","b"}, two entries are logged and the message
     * is "Entered <type>(s): a,b", where <type> is the type's toString.
     */
    static void recordGeofenceEvent(Context context, int event, MonitoredType geofenceEventType, String[] requestIds, Location location) {
        Context applicationContext = context.getApplicationContext();
        ArrayList<GeofenceLogEntry> arrayList = new ArrayList<>();
        if (requestIds == null || requestIds.length <= 0) {
            arrayList.add(location != null ? new GeofenceLogEntry(event, new Date(), location.getLatitude(), location.getLongitude()) : new GeofenceLogEntry(event, new Date(), null, null));
        } else {
            for (String requestId : requestIds) {
                arrayList.add(new GeofenceLogEntry(event, new Date(), geofenceEventType, requestId));
            }
        }
        // A failure to start the background task is swallowed, so the broadcast and notification
        // below still happen.
        GeofenceEventTask task = new GeofenceEventTask(applicationContext, arrayList);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } catch (Throwable e) {
        }
        // The action comes from the event type; empty actions are skipped in broadcastAction.
        broadcastAction(applicationContext, GeofenceLogEntry.Action.forEventType(event));
        postNotification(applicationContext, describeEvent(event, geofenceEventType, requestIds));
    }

    /**
     * Sends a local broadcast inside this app's process only, and only when the store exists, the
     * geofence alert setting is on and the action is not empty.
     */
    static void broadcastAction(Context context, String action) {
        SettingsStore store = SettingsStoreProvider.getStore(context);
        if (store != null && store.getGeofenceAlertSetting(context).getValue() && !TextUtils.isEmpty(action)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    /**
     * Posts nothing when the store is missing, alerts are off, message is null or the app has no
     * label resource, since the label is the title.
     */
    static void postNotification(Context context, String message) {
        SettingsStore store = SettingsStoreProvider.getStore(context);
        if (store != null && store.getGeofenceAlertSetting(context).getValue()) {
            if (message != null && context.getApplicationInfo().labelRes > 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
                if (notificationManager != null) {
                    SdkUtils.prepareNotificationChannel(context, notificationManager);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "verve_adsdk_channel_id").setContentTitle(context.getString(context.getApplicationInfo().labelRes)).setContentText(message).setSmallIcon(R.drawable.verve_ad_sdk_icon).setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    long time = new Date().getTime();
                    // The id folds the 64-bit time into an int the way Long.hashCode does, so
                    // notifications posted in different milliseconds usually get distinct ids and
                    // stack instead of replacing each other.
                    int i = (int) (time ^ (time >>> 32));
                    Notification notification = builder.build();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    // alert at most once every 5 seconds
                    if (time - lastNotificationTime > 5000) {
                        lastNotificationTime = time;
                        SdkUtils.applyNotificationAlert(context, notification);
                    }
                    // The notification is posted whether or not the alert was applied; only the
                    // alert step is throttled.
                    notificationManager.notify(i, notification);
                }
            }
        }
    }

    /**
     * Builds the notification text; it is null, and so no notification is posted, when the type or
     * ids are null or the event is outside 0 to 5. Events 0 and 1 give fixed texts; 2 to 5 name
     * the type and the comma-joined ids.
     */
    private static String describeEvent(int event, MonitoredType geofenceEventType, String[] requestIds) {
        if (geofenceEventType == null || requestIds == null) {
            return null;
        }
        switch (event) {
            case 0:
                return "Geofence Enabled";
            case 1:
                return "Geofence Disabled";
            case 2:
                return String.format("Start monitoring %1$s(s): %2$s", new Object[]{geofenceEventType.toString(), TextUtils.join(",", requestIds)});
            case 3:
                return String.format("End monitoring %1$s(s): %2$s", new Object[]{geofenceEventType.toString(), TextUtils.join(",", requestIds)});
            case 4:
                return String.format("Entered %1$s(s): %2$s", new Object[]{geofenceEventType.toString(), TextUtils.join(",", requestIds)});
            case 5:
                return String.format("Exited %1$s(s): %2$s", new Object[]{geofenceEventType.toString(), TextUtils.join(",", requestIds)});
            default:
                return null;
        }
    }

    /**
     * Records an attribution event of the given type (see recordGeofenceEvent).
     */
    static void sendEvent(Context context, GeofenceEvent.EventType type, MonitoredType monitored, String[] requestIds, Location location) {
        // The enum's ordinal is used as the event number, so the order of the EventType constants
        // decides which text and action an event gets.
        recordGeofenceEvent(context, type.ordinal(), monitored, requestIds, location);
    }

    /**
     * Records the geofence transitions Play services reported (see recordGeofenceEvent).
     */
    static void reportGeofenceEvents(Context context, GeofenceEvent.EventType type, MonitoredType monitored, String[] requestIds, Location location) {
        recordGeofenceEvent(context, type.ordinal(), monitored, requestIds, location);
    }

    /**
     * Tells the app of the action (see broadcastAction).
     */
    static void sendAction(Context context, String action) {
        broadcastAction(context, action);
    }

    /**
     * Shows an attribution message to the user (see postNotification).
     */
    static void sendMessage(Context context, String message) {
        postNotification(context, message);
    }

    static void showNotification(Context context, String message) {
        postNotification(context, message);
    }

    /**
     * Writes a message of the attribution code to the SDK log.
     */
    static void logMessage(Context context, String message) {
        com.garrotor.advert.internal.Logger.logDebug(message);
    }

    /**
     * Same result as toRequestIds.
     */
    static String[] getIds(List<GeofenceRegion> regions) {
        return toRequestIds(regions);
    }

    /**
     * Unlike startMonitoring, no Play services, empty-list or in-progress check is made here;
     * GeofenceRequester gets the request directly.
     */
    static void addGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
        new GeofenceRequester(context.getApplicationContext()).addGeofences(geofences, callback);
    }

    static void removeGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback) {
        new GeofenceRequester(context.getApplicationContext()).removeGeofences(geofences, callback);
    }

    static void removeAllGeofences(Context context, GeofenceRequestCallback callback) {
        new GeofenceRequester(context.getApplicationContext()).removeAllGeofences(callback);
    }

    @Keep
    public static void storePartnerKeyword(Context context, String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            SettingsStore store = SettingsStoreProvider.getStore(context);
            if (store != null) {
                store.getPartnerKeywordSetting(context).edit(context).setValue(keyword).commit();
            }
        }
    }

    /**
     * A stored non-empty keyword wins; with no store or an empty value, the SDK config value
     * "verve_sdk_partner_keyword" is returned instead.
     */
    public static String getPartnerKeyword(Context context) {
        String keyword = null;
        SettingsStore store = SettingsStoreProvider.getStore(context);
        if (store != null) {
            keyword = store.getPartnerKeywordSetting(context).getValue();
        }
        return TextUtils.isEmpty(keyword) ? SdkUtils.getConfigValue(context, "verve_sdk_partner_keyword") : keyword;
    }

    public static boolean isAdLoggingEnabled(Context context) {
        return false;
    }

    public static void overrideAdLogging(Context context, boolean enabled) {
    }

}
