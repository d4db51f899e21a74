package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;

import com.galdenix.twitter.core.RateLimitWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DmRateLimitTest {

	@Test
	public void aRateLimitWithoutBodyOnTheDirectMessagesHoldsTheirLoadsBack() throws Exception {
		// Exhausted before ComposeScreen is built, so the very first refresh already meets the
		// spent endpoint.
		TwitterStandIn.start(0).exhaust("direct_messages/events/list");
		ComposeScreen screen = new ComposeScreen();
		try {
			// the refresh of TouiteurMain loads the timelines and meets the spent direct messages
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			// The rate limit key is the account name, "::", then the API path with its version and
			// the .json suffix.
			assertTrue(screen.waitFor(() -> !RateLimitWall.getInstance().apiConfig()
					.getConfig(screen.account.getAccountName() + "::/1.1/direct_messages/events/list.json").isAPICallAllowed()));
		} finally {
			screen.close();
		}
	}
}
