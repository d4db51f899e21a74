/*
 * Schedules and receives the alarm that starts background refreshes, and enqueues the refresh
 * work. scheduleTimer sets an alarm from the notification delay preference. When the alarm fires,
 * onReceive checks visibility and settings on a new thread, re-arms the one-shot alarm on newer
 * Android versions and calls startUpdateNow. Every path to the worker goes through enqueueUpdate,
 * which keeps at most one queued or running refresh under a unique name.
 */
package com.bridatra.touiteur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.Time;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.touiteur.log.PlumeLog;

public class BackgroundTouitStarter extends BroadcastReceiver {

    public static void scheduleTimer() {
        // The preference is in minutes; for example 15 gives 900 seconds, so the alarm is set for
        // now plus 900000 ms.
        int delay = getNotificationDelay() * 60;

        // No timer is set without an authorized Twitter account.
        if (AccountRegistry.getInstance().countAuthorizedAccounts(TwitterAccount.class) == 0) {
            PlumeLog.logInfo(BackgroundTouitStarter.class, true, "no authorized account, don't start the service");
            return;
        }
        if (!BackgroundTouitLoaderWork.isBackgroundAllowed()) {
            PlumeLog.logDebug(BackgroundTouitStarter.class, true, "timer not allowed in " + delay);
            return;
        }
        // A zero or negative delay sets no alarm and enqueues one non-forced refresh right away.
        if (delay > 0) {
            final Time time = new Time();
            time.set(System.currentTimeMillis() + delay * 1000L);
            long timeMillis = time.toMillis(false /* use_isdst */);
            int delayMin = getNotificationDelay();
            PlumeLog.logDebug(BackgroundTouitStarter.class, true, "prepare the timer to start the service in " + delay + " seconds every " + delayMin + " minutes");
            final AlarmManager mgr = (AlarmManager) Touiteur.appContext.getSystemService(Context.ALARM_SERVICE);
            // From Android M on, the alarm fires once and onReceive schedules the next one; older
            // versions use a repeating alarm every delayMin minutes, so 15 gives an interval of
            // 900000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, createPendingIntent());
            } else {
                mgr.setRepeating(AlarmManager.RTC_WAKEUP, timeMillis, 60000L * delayMin, createPendingIntent());
            }
        } else {
            enqueueUpdate(false);
        }
    }

    public static void cancelTimer() {
        PlumeLog.logDebug(BackgroundTouitStarter.class, true, "disable the timer to start the service");
        final AlarmManager mgr = (AlarmManager) Touiteur.appContext.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(createPendingIntent());
    }

    /**
     * Uses the same target, request code 0 and flags every time, so cancelTimer matches the
     * PendingIntent that set the alarm.
     */
    private static PendingIntent createPendingIntent() {
        Intent i = new Intent(Touiteur.appContext, BackgroundTouitStarter.class);
        return PendingIntent.getBroadcast(Touiteur.appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static int getNotificationDelay() {
        // Throws NumberFormatException if the stored value is not an integer. A value of 1 is
        // raised to 2, while 0 and negative values pass through and mean no timer.
        int delay = Integer.parseInt(UserPreferences.getInstance().getStringValue(UserPreferences.NotificationDelay));
        if (delay > 0 && delay < 2) {
            delay = 2; // don't allow refreshes every minute
        }
        return delay;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The work moves off the receiver's thread onto a new one, and the checks below run there
        // in order.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                PlumeLog.logDebug(BackgroundTouitStarter.class, true, "Received Alarm, Start TouiteurService " + intent);

                if (ActivityVisibilityTracker.getInstance().isVisible()) {
                    PlumeLog.logDebug(BackgroundTouitStarter.class, true, "TouiteurMain is running, don't start the service");
                    return;
                }
                if (getNotificationDelay() <= 0) {
                    // we have no refresh time, remove the alarm
                    cancelTimer();
                    return;
                }
                if (BackgroundTouitLoaderWork.isBackgroundAllowed()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // the alarm does not repeat on these versions, set the next one
                        scheduleTimer();
                    }
                    startUpdateNow();
                }
            }
        }).start();

    }

    public static void startUpdateNow() {
        enqueueUpdate(false);
    }

    /**
     * With ExistingWorkPolicy.KEEP, a new request, forced or not, is dropped while work named
     * bg_update is still pending or running. The constraints builder adds no constraints.
     */
    public static void enqueueUpdate(boolean forced) {
        Data data = new Data.Builder()
                .putBoolean("forced", forced)
                .build();

        Constraints constraints = new Constraints.Builder()
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(BackgroundTouitLoaderWork.class)
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build();

        WorkManager.getInstance().beginUniqueWork("bg_update", ExistingWorkPolicy.KEEP, oneTimeWorkRequest).enqueue();

    }
}
