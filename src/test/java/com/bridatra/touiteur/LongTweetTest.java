/*
 * Sends a 400-character tweet through TwitLonger and checks that its end shows at the top of the
 * timeline, and that the first TwitLonger request went over HTTPS. The same timeline holds a
 * friend's tweet whose tl.gd link is broken; with auto-expand on, that tweet must still show.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpsExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import linkstandin.LinkStandIn;
import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LongTweetTest {

	@Test
	public void aLongTweetSentThroughTwitLongerReadsBackInFullAndABrokenLinkLeavesTheTweet() throws Exception {
		LinkStandIn links = LinkStandIn.start();
		// Filled by the server's handler while the test thread reads it, hence a copy-on-write
		// list.
		List<Boolean> secure = new CopyOnWriteArrayList<Boolean>();
		TwitterStandIn.start(0).serve(exchange -> {
			secure.add(exchange instanceof HttpsExchange);
			links.handle(exchange);
		}, "api.twitlonger.com");
		UserPreferences.getInstance().edit().putBoolean(UserPreferences.useAutoExpand.getKey(), true).commit();
		TwitterStandIn.start(0).post("friend", "Read the rest (cont) http://tl.gd/404");
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("Read the rest")));
			// 24 characters, plus 30 × 12 for " and goes on", plus 16 for the ending, make 400 in
			// all, long enough for the composer to offer TwitLonger.
			StringBuilder text = new StringBuilder("A long story begins here");
			for (int i = 0; i < 30; i++)
				text.append(" and goes on");
			text.append(" to its very end");
			screen.main.findViewById(R.id.fabButton).performClick();
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			DialogFragment composer = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).setText(text);
			composer.getDialog().findViewById(R.id.ButtonSendTweet).performClick();
			// the composer asks whether to send it through TwitLonger
			((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			// Only the full text has this ending, so seeing it at the top means the long text was
			// read back.
			assertTrue(screen.waitFor(() -> screen.showsAtTop("goes on to its very end")));
			// the API key and the text travel over https
			assertTrue(secure.get(0));
		} finally {
			screen.close();
			LinkStandIn.start();
		}
	}
}
