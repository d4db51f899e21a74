package com.garrotor.advert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garrotor.advert.adattribution.VerveSupportReceiver;

/**
 * Tries starting the SDK's support service again later, when it could not be started now.
 */
public final class RetryScheduler {

	private static final String ACTION_RETRY = "start_support_service";

	private RetryScheduler() {
	}

	/**
	 * Sends the support receiver a start request after the delay; a retry already scheduled under
	 * the same request code is replaced.
	 */
	public static void schedule(Context context, int requestCode, long delayMs) {
		Intent intent = new Intent(context, VerveSupportReceiver.class);
		intent.setAction(ACTION_RETRY);
		// Signs the intent with this class's name, as AttributionIntentSender does for the
		// service.
		intent.putExtra("sign", RetryScheduler.class.getCanonicalName());
		// Same request code plus FLAG_UPDATE_CURRENT reuses the pending intent, so a new schedule
		// replaces the earlier alarm. FLAG_IMMUTABLE is required on Android 12 and later.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// With no alarm service the retry is skipped.
		if (alarmManager != null) {
			// The delay counts through deep sleep, wakes the device and ignores wall-clock
			// changes.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pendingIntent);
		}
	}
}
