package com.bridatra.touiteur.touits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.touiteur.ComposeScreen;
import com.bridatra.touiteur.TouitDatabase;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.outbox.OutboxDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tweet actions of a touit row (TwitterExpandedViewHolder calls performAction) through the
 * outbox to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweetTouitActionsTest {

	private static TouitTweet stored(long id) {
		return (TouitTweet) TouitDatabase.getInstance().getTouitFromTable(new TweetId(id), false);
	}

	@Test
	public void aLikeMarksTheTweetAndASecondOneTakesItBack() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> stored(1000) != null));
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.FAVORITE, screen.main, stored(1000), false);
			assertTrue(screen.waitFor(() -> stored(1000).isFavorite()));
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.FAVORITE, screen.main, stored(1000), false);
			assertTrue(screen.waitFor(() -> !stored(1000).isFavorite()));
		} finally {
			screen.close();
		}
	}

	@Test
	public void aRetweetMarksTheTweetAsRetweetedByTheAccount() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> stored(1001) != null));
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.RETWEET, screen.main, stored(1001), false);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getListView().performItemClick(null, 0, 0); // the native retweet with the only account
			assertTrue(screen.waitFor(() -> stored(1001).getRetweeter() != null));
			assertEquals("standin", stored(1001).getRetweeter().getScreenName());
		} finally {
			screen.close();
		}
	}

	@Test
	public void deletingOnesOwnTweetTakesItOutOfTheTimeline() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			String text = "A tweet to delete " + System.nanoTime();
			OutboxDatabase.instance.enqueueSendStatus(screen.account, text, null, null, new Uri[0], null, false, null, null);
			assertTrue(screen.waitFor(() -> screen.showsAtTop(text)));
			TouitTweet mine = null;
			for (long id = 1000; mine == null && id < 1100; id++) // the stand-in numbers its tweets from 1000
				if (stored(id) != null && text.equals(stored(id).getText()))
					mine = stored(id);
			assertTrue(mine.isOurOwn());
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.DELETE, screen.main, mine, false);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(screen.waitFor(() -> !screen.showsAtTop(text)));
		} finally {
			screen.close();
		}
	}
}
