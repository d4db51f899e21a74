/*
 * Drives the like, retweet and delete actions of TweetTouitActions on tweets that ComposeScreen
 * loaded from the Twitter server. Each test then polls the touit database or the timeline until
 * the outbox has sent the change and its result is stored. Every test closes the screen in
 * finally.
 */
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
import com.bridatra.socialapi.Account;
import com.bridatra.touiteur.OutboxListener;
import com.bridatra.touiteur.outbox.OutboxDatabase;
import com.bridatra.touiteur.outbox.OutboxService;
import com.bridatra.touiteur.outbox.Outem;
import com.bridatra.touiteur.outbox.OutemTwitterSendStatus;

import java.util.concurrent.atomic.AtomicReference;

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

	/**
	 * Reads the tweet from the touit table again on each call, so a poll sees the latest stored
	 * state and not the object handed to the action; null until the timeline has stored it.
	 */
	private static TouitTweet stored(long id) {
		return (TouitTweet) TouitDatabase.getInstance().getTouitFromTable(new TweetId(id), false);
	}

	@Test
	public void aLikeMarksTheTweetAndASecondOneTakesItBack() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			// Waits until tweet 1000 has been loaded and stored.
			assertTrue(screen.waitFor(() -> stored(1000) != null));
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.FAVORITE, screen.main, stored(1000), false);
			assertTrue(screen.waitFor(() -> stored(1000).isFavorite()));
			// Passes a fresh copy that is now marked favourite, so the same action takes the like
			// back.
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
			// A retweet first asks for a choice in a list dialog; Robolectric keeps the last
			// dialog shown.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getListView().performItemClick(null, 0, 0); // the native retweet with the only account
			assertTrue(screen.waitFor(() -> stored(1001).getRetweeter() != null));
			// The stored retweeter is the account's own user.
			assertEquals("standin", stored(1001).getRetweeter().getScreenName());
		} finally {
			screen.close();
		}
	}

	@Test
	public void deletingOnesOwnTweetTakesItOutOfTheTimeline() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			final AtomicReference<TouitTweet> sent = new AtomicReference<>();
			// Catches the tweet the server returns once the send finishes and its item is removed,
			// because the delete needs that tweet's real id.
			OutboxService.addListener(new OutboxListener() {
				@Override
				public void onOutemPosted(Outem<?> outem) {
				}

				@Override
				public void onOutemFinished(Outem<?> outem, boolean removed) {
					if (outem instanceof OutemTwitterSendStatus && removed)
						sent.set(((OutemTwitterSendStatus) outem).sentTweet);
				}

				@Override
				public void onOutboxEnabledChanged(boolean enabled) {
				}

				@Override
				public void onOutemFailed(Outem<?> outem, Throwable error, Account<?> account) {
				}
			});
			// nanoTime makes the text unique, so no earlier tweet can satisfy the waits.
			String text = "A tweet to delete " + System.nanoTime();
			// Queues the send directly in the outbox with no media (an empty Uri array) and the
			// other options null or false.
			OutboxDatabase.instance.enqueueSendStatus(screen.account, text, null, null, new Uri[0], null, false, null, null);
			// Waits for both: the timeline showing the text and the listener holding the sent
			// tweet.
			assertTrue(screen.waitFor(() -> screen.showsAtTop(text) && sent.get() != null));
			TouitTweet mine = stored(sent.get().getId().id);
			// Checks that the stored copy is marked as the account's own before it is deleted.
			assertTrue(mine.isOurOwn());
			TweetTouitActions.getInstance().performAction(TouitActions.TouitAction.DELETE, screen.main, mine, false);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(screen.waitFor(() -> !screen.showsAtTop(text)));
		} finally {
			screen.close();
		}
	}
}
