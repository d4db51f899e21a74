/*
 * Drives one home timeline row through its expanded actions. The tapped row's view holder gives
 * both the RecyclerView and the TouitTweet. The favourite button is then pressed twice and must
 * switch its label to exp_unfav and back to exp_fav. After retweet is pressed and the first choice
 * taken, the tweet's own row must show TextRetweetBy. Streaming is set to Never before the screen
 * is built.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.touits.BaseTouitViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Apart from TweetRowActionsTest: a second ComposeScreen in one test class finds no home timeline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweetRowStateTest {

	@Test
	public void aLikeAndARetweetShowOnTheirRow() throws Exception {
		// no stream brings the retweet: the row learns it from the outbox alone
		UserPreferences.getInstance().putStringEnum(UserPreferences.StreamMode2, UserPreferences.StreamingMode.Never);
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			RecyclerView.ViewHolder tapped = screen.tapRow("Hello from the Twitter stand-in");
			RecyclerView list = (RecyclerView) tapped.itemView.getParent();
			TouitTweet hello = (TouitTweet) ((BaseTouitViewHolder<?>) tapped).getTouit();
			screen.click(R.id.ButtonExpFav);
			assertTrue(screen.waitFor(() -> reads(screen, R.string.exp_unfav)));
			screen.click(R.id.ButtonExpFav);
			assertTrue(screen.waitFor(() -> reads(screen, R.string.exp_fav)));
			screen.click(R.id.ButtonExpRT);
			ComposeScreen.choose(0);
			// the tweet's own row names the account that retweeted it
			assertTrue(screen.waitFor(() -> {
				// The row is found again by equals on its touit rather than through the tapped
				// holder, since the list may rebind or move rows; children with other holder types
				// are skipped.
				for (int i = 0; i < list.getChildCount(); i++)
					if (list.getChildViewHolder(list.getChildAt(i)) instanceof BaseTouitViewHolder
							&& hello.equals(((BaseTouitViewHolder<?>) list.getChildViewHolder(list.getChildAt(i))).getTouit()))
						return list.getChildAt(i).findViewById(R.id.TextRetweetBy).isShown();
				return false;
			}));
		} finally {
			screen.close();
		}
	}

	private static boolean reads(ComposeScreen screen, int label) {
		// Compares with the label resolved from the activity's resources, so the check does not
		// depend on the locale's wording.
		return ((TextView) screen.front.findViewById(R.id.ButtonExpFav)).getText().toString().equals(screen.main.getString(label));
	}
}
