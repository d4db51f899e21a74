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
	public void aLinkOfAMessageIsShortenedByBitly() throws Exception {
		LinkStandIn.start();
		UserPreferences.getInstance().edit().putString(UserPreferences.BitlyName.getKey(), "standin")
				.putString(UserPreferences.BitlyKey.getKey(), "standin-key").commit();
		ComposeScreen screen = new ComposeScreen();
		ActivityController<MessageActivity> conversation = null;
		try {
			screen.main.startDirectMessage(screen.account, new UserTwitter("penpal", null, null));
			conversation = Robolectric.buildActivity(MessageActivity.class, shadowOf(screen.main).getNextStartedActivity()).setup();
			screen.front = conversation.get();
			TextView input = conversation.get().findViewById(R.id.AutoCompleted);
			input.setText("Read https://example.com/a/rather/long/path/to/a/page");
			conversation.get().onOptionsItemSelected(new RoboMenuItem(R.id.itemShortenURL));
			assertTrue(screen.waitFor(() -> input.getText().toString().equals("Read https://bit.ly/1")));
		} finally {
			if (conversation != null)
				conversation.pause().stop().destroy();
			screen.close();
		}
	}
}
