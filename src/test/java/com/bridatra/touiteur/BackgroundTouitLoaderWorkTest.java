/*
 * Exercises the background refresh, in which an alarm or startUpdateNow runs the unique
 * WorkManager work "bg_update" and new mentions end in notifications from BackgroundTouitsHandler.
 * The tests check where a notification's tap leads, that the work reaches SUCCEEDED even with no
 * network, and what is notified for six touits at once or for a sender without a picture. The two
 * helpers poll with 30-second limits and pump the main looper between checks. waitForNotification
 * reads the handler's own NotificationManager by reflection.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.notifications.BackgroundTouitsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
// a sandbox of their own: the app, its databases and handlers are made once a process on a device
@Config(application = Touiteur.class, instrumentedPackages = "com.bridatra.touiteur.background")
public class BackgroundTouitLoaderWorkTest {

	@Test
	public void aNewMentionInTheBackgroundEndsInANotificationOpeningTheMentions() throws Exception {
		TwitterStandIn standIn = StandInAccount.signIn();
		// The mention is posted on the server before the work is started, so the background fetch
		// finds it.
		standIn.post("stranger", "@standin are you still there?");
		StandInAccount.startWorkManager();

		// the alarm of the background refresh goes off
		BackgroundTouitStarter.scheduleTimer();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Sending the next scheduled alarm's PendingIntent does what the system does when the
		// alarm goes off, and it starts the refresh work.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();

		Notification notification = waitForNotification("are you still there?");
		assertNotNull(notification);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TouiteurMain.class.getName(), tap.getComponent().getClassName());

		// the tap opens the touit's column: a mention opens the mentions
		tap.setExtrasClassLoader(TouiteurMain.class.getClassLoader());
		// The touit extra is a parcelable of the app's own classes, so the class loader set above
		// is needed before getParcelableExtra can unparcel it.
		TimeStampedTouit<?> touit = tap.getParcelableExtra("touit");
		assertEquals(TouitTweet.TOUIT_MENTION, touit.getType());

		// the work ends, so that the next refresh is not dropped as already running
		assertEquals(WorkInfo.State.SUCCEEDED, waitForTheEndOfTheWork());
	}

	@Test
	public void aRefreshWithoutNetworkEndsAtOnce() throws Exception {
		StandInAccount.signIn();
		StandInAccount.startWorkManager();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, and the work must still end with success
		// rather than stay running.
		shadowOf(cm).setActiveNetworkInfo(null);

		BackgroundTouitStarter.startUpdateNow();

		assertEquals(WorkInfo.State.SUCCEEDED, waitForTheEndOfTheWork());
	}

	@Test
	public void ofMoreThanFiveTouitsTheLastReceivedAreNotified() throws Exception {
		StandInAccount.signIn();
		java.util.List<TimeStampedTouit<?>> touits = new java.util.ArrayList<>();
		// Six touits with ids 2001 to 2006 all mention standin, one more than five. The test then
		// expects "number 6", the last one received, among the notifications.
		for (int i = 1; i <= 6; i++)
			touits.add(new TouitTweet.Builder(new UserTwitter("standin", null, null), 2, 2000L + i)
					.setSender(new UserTwitter("friend", "A Friend", "https://localhost/standin/friend_normal.png"))
					.setCreateDate(System.currentTimeMillis()).setText(new StringUrlSpan("@standin number " + i, null)).build());
		// The touits go straight to the handler, bypassing the work and the server.
		BackgroundTouitsHandler.getInstance().notifyTouits(touits);
		assertNotNull(waitForNotification("number 6"));
	}

	@Test
	public void aMentionFromASenderWithoutPictureIsNotifiedToo() throws Exception {
		StandInAccount.signIn();
		java.util.List<TimeStampedTouit<?>> touits = new java.util.ArrayList<>();
		// The sender has a null picture URL, and the notification must still appear.
		touits.add(new TouitTweet.Builder(new UserTwitter("standin", null, null), 2, 3001L)
				.setSender(new UserTwitter("faceless", "No Face", null))
				.setCreateDate(System.currentTimeMillis()).setText(new StringUrlSpan("@standin no picture of mine", null)).build());
		BackgroundTouitsHandler.getInstance().notifyTouits(touits);
		assertNotNull(waitForNotification("no picture of mine"));
	}

	private static WorkInfo.State waitForTheEndOfTheWork() throws Exception {
		// The loop returns the last state it read, which may still be unfinished after 30 seconds,
		// so the caller's assertEquals shows what the work was doing. get(0) throws if no
		// bg_update work was ever enqueued.
		long end = System.currentTimeMillis() + 30000;
		WorkInfo.State state;
		while (!(state = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("bg_update").get().get(0).getState()).isFinished()
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(50);
		}
		return state;
	}

	static Notification waitForNotification(String text) throws Exception {
		// the notifications go to the manager of the application the handler was made with, the
		// application of an earlier test in the same sandbox (one application a process on a device)
		Field manager = BackgroundTouitsHandler.class.getDeclaredField("notificationManager");
		manager.setAccessible(true);
		// The private notificationManager field is read by reflection, so renaming that field
		// makes this throw NoSuchFieldException.
		NotificationManager nm = (NotificationManager) manager.get(BackgroundTouitsHandler.getInstance());
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// Notifications are matched by a substring of EXTRA_TEXT, and those without text
				// are skipped. The first match is returned, or null after 30 seconds.
				CharSequence content = n.extras.getCharSequence(Notification.EXTRA_TEXT);
				if (content != null && content.toString().contains(text))
					return n;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(50);
		}
		return null;
	}
}
