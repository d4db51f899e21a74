/*
 * Follows a local notification from the JavaScript bridge to the notification shade.
 * scheduleLocalNotification sets an alarm. The test then sends the alarm's saved broadcast by
 * hand, and the receiver posts a notification with the message as its text.
 */
package com.garrotor.advert.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.garrotor.advert.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	@Test
	public void aLocalNotificationAnAdSchedulesIsShownAtItsDate() {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VRVSDKBridge bridge = new VRVSDKBridge(new AdView(activity), new AdWebView(activity), "");
		// One hour ahead, so the alarm lies in the future.
		long at = System.currentTimeMillis() + 3600000L;
		// The pattern keeps whole seconds and a numeric zone offset, so milliseconds are lost on
		// the way to the bridge.
		String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(at));

		bridge.javascriptInterface.scheduleLocalNotification("Sale ends tonight", date, "cb1");
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertNotNull(alarm);
		// Only whole seconds are compared: an `at` of 12:00:00.750 is sent as 12:00:00, and both
		// values divide down to the same second.
		assertEquals(at / 1000, alarm.getTriggerAtMs() / 1000);

		// The alarm goes off: its broadcast reaches the receiver the manifest declares.
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Sale ends tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
