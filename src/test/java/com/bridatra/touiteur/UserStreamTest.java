/*
 * Sets StreamMode2 to Always before TouiteurMain is built and waits for the seeded home tweet. It
 * then steps frames until StreamManager reports STREAM_ONLINE or 100 frames have passed. A tweet
 * that friend posts must then appear with no refresh. After pause and stop, a mention from
 * stranger must produce a notification, found with BackgroundTouitLoaderWorkTest's helper. The
 * activity is destroyed only after that check.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bridatra.touiteur.stream.accounts.StreamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstandin.TwitterStandIn;

/** StreamMode2 Always: the user stream brings another user's tweet to the home column of TouiteurMain, with no refresh, and off the screen notifies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserStreamTest {

	@Test
	public void aTweetOfAFriendComesByTheStream() throws Exception {
		TwitterStandIn standIn = StandInAccount.signIn();
		UserPreferences.getInstance().putStringEnum(UserPreferences.StreamMode2, UserPreferences.StreamingMode.Always);
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		View screen = controller.get().getWindow().getDecorView();
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		// The loop does not fail on its own if the stream never connects; the waitFor that follows
		// is what fails.
		for (int i = 0; i < 100 && StreamManager.getInstance().onStreamStateChanged() != StreamStatus.STREAM_ONLINE; i++)
			StandInScreen.frame(screen);

		standIn.post("friend", "Fresh from the stream");
		assertTrue(StandInScreen.waitFor(screen, "Fresh from the stream"));

		// off the screen the stream stays, and notifies
		controller.pause().stop();
		StandInScreen.frame(screen);
		standIn.post("stranger", "@standin streamed while away");
		assertNotNull(BackgroundTouitLoaderWorkTest.waitForNotification("streamed while away"));
		controller.destroy();
	}
}
