/*
 * Runs the app on a landscape 1280x800 tablet configuration through ComposeScreen. It checks that
 * tapping a tweet row brings a FragmentContextTweet into the activity's fragment manager, resumed
 * and showing the same text, and that one Back press removes it. page searches the current
 * fragment list on every call, so each wait sees the latest state.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.bridatra.touiteur.columns.fragments.FragmentContextTweet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabletContextTest {

	/** On a tablet in landscape a tapped tweet opens its context page beside the columns; Back closes it. */
	@Test
	public void aTappedTweetOpensItsContextPage() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			String text = "Hello from the Twitter stand-in";
			assertTrue(screen.waitFor(() -> screen.shows(text)));
			screen.tapRow(text);
			assertTrue(screen.waitFor(() -> page(screen) != null && page(screen).isResumed() && ComposeScreen.shows(page(screen).getView(), text)));
			screen.main.onBackPressed();
			// Both halves matter: Back must remove the page and must not finish the activity
			// itself.
			assertTrue(screen.waitFor(() -> page(screen) == null && !screen.main.isFinishing()));
		} finally {
			screen.close();
		}
	}

	private static Fragment page(ComposeScreen screen) {
		return screen.main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentContextTweet).findFirst().orElse(null);
	}
}
