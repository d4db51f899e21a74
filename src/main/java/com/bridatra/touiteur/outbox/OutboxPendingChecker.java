/*
 * Receives alarm broadcasts and starts the outbox service only when a network connection is
 * available, wrapping the service intent in an IntentContainer broadcast that IntentReceiver
 * handles. Without a connection it re-arms its own alarm five minutes later. scheduleCheck is the
 * entry point for other code: a delay of zero or less starts the service at once, and a positive
 * delay sets an RTC_WAKEUP alarm that later arrives back at onReceive.
 */
package com.bridatra.touiteur.outbox;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.bridatra.core.IntentContainer;
import com.bridatra.core.IntentReceiver;
import com.bridatra.touiteur.AppUtils;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

public class OutboxPendingChecker extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    // The receiver keeps re-arming itself every 5 minutes, which is 300000 ms, until a
	    // connection appears.
	    if (!AppUtils.hasNetworkConnection()) {
            // try again in 5 minutes
            scheduleCheck(context, 5*60 * 1000);
            return;
        }
        sendOutboxBroadcast(context);
	}

    public static void scheduleCheck(Context context, long millisecondsToWait) {
        Intent alarmIntent = new Intent(context, OutboxPendingChecker.class);
        // A non-positive delay skips the alarm entirely, so scheduleCheck(context, 0) behaves like
        // an immediate start.
        if (millisecondsToWait <= 0) {
            PlumeLog.logVerbose(OutboxPendingChecker.class, "start the outbox service now");
            sendOutboxBroadcast(context);
            return;
        }

        // The target time is wall-clock millis; a 300000 ms delay gives now + 300000, and
        // RTC_WAKEUP wakes the device for it.
        Time t = new Time();
        t.set(System.currentTimeMillis() + millisecondsToWait);
        long alarmTime = t.toMillis(false);
        // The request code is always 0 and the intent always targets this receiver, so a later
        // call replaces the pending alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PlumeLog.logVerbose(OutboxPendingChecker.class, "start the outbox service in 2 minutes");
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    private static void sendOutboxBroadcast(Context context) {
        Intent intent = new Intent(context, OutboxService.class);
        // wrap the service intent in a broadcast handled by IntentReceiver
        Touiteur.appContext.sendBroadcast(new IntentContainer(Touiteur.appContext, IntentReceiver.class, intent));
    }
}
