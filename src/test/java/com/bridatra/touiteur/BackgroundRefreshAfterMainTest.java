package com.bridatra.touiteur;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstandin.TwitterStandIn;

/** StreamMode2 WhenRunning (the default): once TouiteurMain was shown and left, the background refresh notifies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundRefreshAfterMainTest {

	@Test
	public void afterTheMainScreenTheRefreshNotifiesANewMentionAndDM() throws Exception {
		TwitterStandIn standIn = StandInAccount.signIn();
		StandInAccount.startWorkManager();
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		View screen = controller.get().getWindow().getDecorView();
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		// Pausing and stopping is how the test leaves the main screen; the controller is kept so
		// it can be destroyed at the end.
		controller.pause().stop();
		StandInScreen.frame(screen); // the stream of the screen stops

		standIn.post("stranger", "@standin back in a while?");
		standIn.sendDirectMessage("penpal", "standin", "a private word");
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Sends the PendingIntent of the earliest scheduled alarm at once; with no alarm
		// scheduled, getNextScheduledAlarm returns null and the test fails here.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();

		assertNotNull(BackgroundTouitLoaderWorkTest.waitForNotification("back in a while?"));
		assertNotNull(BackgroundTouitLoaderWorkTest.waitForNotification("a private word"));
		controller.destroy();
	}
}
