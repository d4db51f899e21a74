/*
 * Schedules and cancels wakeup alarms that broadcast an action to VerveSupportReceiver.
 * scheduleEvent cancels the caller's previous PendingIntent and builds a broadcast keyed by the
 * request code. It then sets an elapsed-realtime alarm and returns the new PendingIntent, which
 * the caller keeps to cancel or reschedule later.
 */
package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garrotor.advert.internal.Logger;

public class ScheduleHelper {
    /**
     * Request codes keep each job's PendingIntent apart; the same code with a matching intent
     * reuses and updates one PendingIntent.
     */
    public static final int DEF_SETTINGS_REQUEST_CODE       = 10000;
    public static final int DEF_DEVICE_REQUEST_CODE         = 10001;
    public static final int DEF_BATTERY_REQUEST_CODE        = 10002;
    public static final int DEF_LOCATION_REQUEST_CODE       = 10003;
    public static final int DEF_PROCESSES_REQUEST_CODE      = 10004;
    public static final int DEF_HEADING_REQUEST_CODE        = 10005;
    public static final int DEF_GOOGLE_HANDLER_REQUEST_CODE = 20000;
    public static final int DEF_ALTERNATIVE_HANDLER_REQUEST_CODE = 20001;

    public static final int DEF_DELIVER_REQUEST_CODE        = 30000;

    public static final int DEF_CONFIGURATION_REQUEST_CODE  = 40000;

    public static final int DEF_GEOFENCE_QUERY_REQUEST_CODE = 50000;
    public static final int DEF_GEOFENCE_SORT_REQUEST_CODE  = 50001;
    public static final int DEF_GEOFENCE_DISPATCH_EVENTS_REQUEST_CODE   = 50002;

    public static final int DEF_SWIRL_REQUEST_CODE          = 60000;

    private static final int MIN_DELAY_MS = 5 * 1000;
    private static final int DEF_DELAY_MS = 10 * 1000;

    public static PendingIntent scheduleEvent(Context context, PendingIntent pi, long delayMs,
                                       String action, int requestCode, String extraName, String extraValue) {
        try {
            // never schedule sooner than the minimum delay
            if (delayMs < MIN_DELAY_MS)
                delayMs = MIN_DELAY_MS;

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Cancelling the old PendingIntent first means rescheduling moves the alarm rather
            // than adding a second one.
            if (pi != null)
                am.cancel(pi);

            Intent intent = new Intent(context, VerveSupportReceiver.class);
            intent.setAction(action);
            intent.putExtra("sign", ScheduleHelper.class.getCanonicalName());

            // The optional extra is added only when both its name and its value are non-empty.
            if (!TextUtils.isEmpty(extraName) && !TextUtils.isEmpty(extraValue))
                intent.putExtra(extraName, extraValue);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
            // FLAG_IMMUTABLE, available from API 23, stops receivers from changing the intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            pi = PendingIntent.getBroadcast(context, requestCode, intent, flags);

            // Elapsed realtime counts time spent asleep, and the WAKEUP type wakes the device.
            // E.g. a delayMs of 2000 was raised to 5000 above, so the alarm fires 5 s from now.
            long triggerAtMillis = SystemClock.elapsedRealtime() + delayMs;

            // From KitKat on, set() may be deferred and batched, so setExact is used to keep the
            // requested time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pi);
            } else {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pi);
            }

            return pi;
        }
        catch (Exception e){
            // Any failure returns null, so callers must handle a null PendingIntent.
            Logger.logWarning("Cannot schedule: " + e.getMessage());
        }

        return null;
    }

    public static PendingIntent scheduleEvent(Context context, PendingIntent pi, long delayMs,
                                       String action, int requestCode) {
        return scheduleEvent(context, pi, delayMs, action, requestCode, null, null);
    }

    public static void cancelEvent(Context context, PendingIntent pi) {
        // A null PendingIntent means nothing is scheduled, so it is ignored.
        if (pi != null) {
            try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
            }
            catch (Exception e){
                Logger.logWarning("Schedule - Cannot cancel event: " + e.getMessage());
            }
        }
    }
}
