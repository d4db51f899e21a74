/*
 * Saves a Bitly name and key in the preferences and starts LinkStandIn. It then opens a
 * direct-message conversation from TouiteurMain and types a message holding two long links. Each
 * tap on the shorten menu item must replace only the first link not yet shortened.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.bridatra.socialapi.twitter.UserTwitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import linkstandin.LinkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitlyShortenerTest {

	@Test
	public void theLinksOfAMessageAreShortenedByBitlyOneATap() throws Exception {
		LinkStandIn.start();
		// commit() writes the preferences synchronously, so they are in place before the shortener
		// reads them.
		UserPreferences.getInstance().edit().putString(UserPreferences.BitlyName.getKey(), "standin")
				.putString(UserPreferences.BitlyKey.getKey(), "standin-key").commit();
		ComposeScreen screen = new ComposeScreen();
		ActivityController<MessageActivity> conversation = null;
		try {
			screen.main.startDirectMessage(screen.account, new UserTwitter("penpal", null, null));
			// startDirectMessage only queues an intent; the shadow hands it back so Robolectric
			// can build the conversation from it.
			conversation = Robolectric.buildActivity(MessageActivity.class, shadowOf(screen.main).getNextStartedActivity()).setup();
			// Pointing front at the conversation makes waitFor draw and read its window instead of
			// TouiteurMain's.
			screen.front = conversation.get();
			TextView input = conversation.get().findViewById(R.id.AutoCompleted);
			input.setText("Read https://example.com/a/rather/long/path/to/a/page and https://example.com/another/page");
			conversation.get().onOptionsItemSelected(new RoboMenuItem(R.id.itemShortenURL));
			// After one tap, only the first link has changed.
			assertTrue(screen.waitFor(() -> input.getText().toString().equals("Read http://bit.ly/1 and https://example.com/another/page")));
			// a second tap leaves the bit.ly link as it is and shortens the next one
			conversation.get().onOptionsItemSelected(new RoboMenuItem(R.id.itemShortenURL));
			assertTrue(screen.waitFor(() -> input.getText().toString().equals("Read http://bit.ly/1 and http://bit.ly/2")));
		} finally {
			// Null when startDirectMessage or the build threw, so only a conversation that was
			// built is torn down.
			if (conversation != null)
				conversation.pause().stop().destroy();
			screen.close();
		}
	}
}
