/*
 * Drives the app's main screen, through ComposeScreen, against TwitterStandIn and checks row
 * actions end to end. A row is expanded with tapRow, an action button is clicked, a dialog choice
 * is made with ComposeScreen.choose, and waitFor then polls until the server, asked through the
 * account's TwitterClient, or the views show the result. screen.front names the activity whose
 * views are checked, so it moves to the conversation column and back, and to the rebuilt activity
 * after a state restore. Each test closes its screen in a finally block.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.touiteur.touits.BaseTouitViewHolder;
import com.belletec.recyclerview.ExpandableRecyclerView;
import com.galdenix.twitter.TwitterClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TweetRowActionsTest {

	@Test
	public void aTappedTweetExpandsAndItsButtonsReachTheStandIn() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		TwitterClient client = screen.account.getClient();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			// tapRow expands the row and returns its view holder, whose touit gives the tweet id
			// for later server checks.
			TouitTweet hello = (TouitTweet) ((BaseTouitViewHolder<?>) screen.tapRow("Hello from the Twitter stand-in")).getTouit();
			screen.click(R.id.ButtonExpFav);
			// ask lets the lambda throw the client's checked exceptions while waitFor polls.
			assertTrue(screen.waitFor(() -> ask(() -> client.getTweet(hello.getId()).isFavorite())));
			screen.click(R.id.ButtonExpRT);
			ComposeScreen.choose(0); // the account retweets
			// One retweet by the account makes the server's count exactly 1.
			assertTrue(screen.waitFor(() -> ask(() -> client.getTweet(hello.getId()).getRetweetCount() == 1)));
			// a reply opens addressed to the sender
			screen.tapRow("Hello from the Twitter stand-in");
			screen.click(R.id.ButtonExpReply);
			DialogFragment composer = composer(screen);
			// The reply composer opens with the sender's mention already in the text.
			assertTrue(((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).getText().toString().startsWith("@friend"));
			// The new words are appended to the prefilled text, so the mention is sent with the
			// reply.
			send(screen, composer, ((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).getText() + " thanks for the welcome");
			// the row shows the recipients apart ("Replying to @friend")
			assertTrue(screen.waitFor(() -> screen.showsAtTop("thanks for the welcome")));
			// the own reply: its conversation opens as a column, then it is deleted
			TouitTweet reply = (TouitTweet) ((BaseTouitViewHolder<?>) screen.tapRow("thanks for the welcome")).getTouit();
			assertEquals(hello.getId(), reply.getReplyto());
			screen.click(R.id.ButtonViewConversation);
			// Robolectric records the started intent instead of showing the column, so the
			// activity is built from that intent and set up by hand.
			PlumeColumn conversation = Robolectric.buildActivity(PlumeColumn.class, shadowOf(screen.main).getNextStartedActivity()).setup().get();
			// front moves to the column so the following shows check looks at its views; it goes
			// back to main before the delete button is clicked.
			screen.front = conversation;
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			conversation.finish();
			screen.front = screen.main;
			screen.click(R.id.ButtonExpDelete);
			ComposeScreen.choose(DialogInterface.BUTTON_POSITIVE);
			// The reply counts as deleted once fetching it throws TwitterException; a successful
			// fetch means it is still there.
			assertTrue(screen.waitFor(() -> ask(() -> {
				try {
					client.getTweet(reply.getId());
					return false;
				} catch (com.bridatra.http.twitter.TwitterException gone) {
					return true;
				}
			})));
			assertTrue(screen.waitFor(() -> !screen.shows("thanks for the welcome")));
			// the quote composer, without the reply's draft, shows the quoted tweet
			screen.tapRow("@standin welcome aboard");
			screen.click(R.id.ButtonExpRT);
			ComposeScreen.choose(1);
			DialogFragment quoting = composer(screen);
			// The quote composer starts empty rather than with text left from the reply.
			assertEquals("", ((TextView) quoting.getDialog().findViewById(R.id.AutoCompleted)).getText().toString());
			// The quoted info carries the path of the friend's status.
			assertTrue(((TextView) quoting.getDialog().findViewById(R.id.quoted_info_text_view)).getText().toString().contains("/friend/statuses/"));
			long cooldown = System.currentTimeMillis() + 5000; // the composer refuses a second tweet within 5 s
			// The result is not asserted; the call only waits out the cooldown.
			screen.waitFor(() -> System.currentTimeMillis() > cooldown);
			send(screen, quoting, "Quoting my friend");
			assertTrue(screen.waitFor(() -> screen.showsAtTop("Quoting my friend")));
			// a spam report blocks the sender
			screen.tapRow("@standin welcome aboard");
			screen.click(R.id.ButtonExpSpam);
			ComposeScreen.choose(DialogInterface.BUTTON_POSITIVE);
			// The spam report has gone through once the server's relation from the account to the
			// sender shows blocking.
			assertTrue(screen.waitFor(() -> ask(() -> client.relationFor(screen.account.getUser(), hello.getSender()).isBlocking())));
		} finally {
			screen.close();
		}
	}

	@Test
	public void aNewTweetAtTheTopKeepsTheExpandedRow() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			assertTrue(screen.waitFor(() -> screen.shows("@standin welcome aboard")));
			// The expanded row's item view sits directly in the ExpandableRecyclerView, so its
			// parent is the list.
			ExpandableRecyclerView list = (ExpandableRecyclerView) screen.tapRow("@standin welcome aboard").itemView.getParent();
			// A new tweet by friend is posted on the server and pulled in by refresh, so it lands
			// above the expanded row.
			TwitterStandIn.start(0).post("friend", "@standin news from afar");
			screen.main.refresh();
			assertTrue(screen.waitFor(() -> screen.showsAtTop("news from afar")));
			// The adapter still reports the same tweet as expanded after it moved down a position.
			assertEquals("@standin welcome aboard", ((TouitTweet) list.getExpandableAdapter().getExpandedItem()).getText());
		} finally {
			screen.close();
		}
	}

	@Test
	public void theRetweetersDialogStillListsTheRetweetersOnceTheScreenIsRebuilt() throws Exception {
		// The retweet by penpal is made before the screen opens, so the row loads with a retweet
		// count to click.
		TwitterStandIn.start(0).retweet("penpal", 1000L); // the stand-in's first tweet
		ComposeScreen screen = new ComposeScreen();
		ActivityController<TouiteurMain> rebuilt = null;
		try {
			assertTrue(screen.waitFor(() -> screen.shows("Hello from the Twitter stand-in")));
			View row = ComposeScreen.find(screen.main.getWindow().getDecorView(), "Hello from the Twitter stand-in");
			// Climbs from the matched text to the row, the view directly inside the RecyclerView,
			// where tweetRetweetCount is looked up.
			while (!(row.getParent() instanceof RecyclerView))
				row = (View) row.getParent();
			row.findViewById(R.id.tweetRetweetCount).performClick();
			assertTrue(screen.waitFor(() -> retweetersShow(screen, "A Pen Pal")));
			// the screen, left in the background, is destroyed and rebuilt from its parcelled state
			Bundle state = new Bundle();
			// The state is saved between stop and destroy, as when an activity in the background
			// is destroyed.
			screen.controller.pause().stop().saveInstanceState(state).destroy();
			Parcel parcel = Parcel.obtain();
			// Writing the bundle to a Parcel and reading it back puts every saved value through
			// parcelling; setDataPosition(0) rewinds before the read.
			parcel.writeBundle(state);
			parcel.setDataPosition(0);
			// The new activity is set up with the parcelled state as its saved instance state.
			rebuilt = Robolectric.buildActivity(TouiteurMain.class).setup(parcel.readBundle(TouiteurMain.class.getClassLoader()));
			screen.front = rebuilt.get();
			assertTrue(screen.waitFor(() -> retweetersShow(screen, "A Pen Pal")));
		} finally {
			// Once rebuilt exists the first activity is already destroyed, so only the rebuilt one
			// is torn down.
			if (rebuilt == null)
				screen.close();
			else
				rebuilt.pause().stop().destroy();
		}
	}

	/** Whether the retweeters dialog of the front screen shows the text; its frames are drawn. */
	private static boolean retweetersShow(ComposeScreen screen, String text) {
		// The dialog is looked up by its rt_popup tag on whichever activity is in front.
		DialogFragment dialog = (DialogFragment) ((TouiteurMain) screen.front).getSupportFragmentManager().findFragmentByTag("rt_popup");
		// False while the fragment or its dialog is not there yet, so waitFor keeps polling.
		if (dialog == null || dialog.getDialog() == null)
			return false;
		View view = dialog.getDialog().getWindow().getDecorView();
		// The decor view is drawn into a bitmap only once it has a width, since a bitmap of zero
		// width cannot be created.
		if (view.getWidth() > 0)
			view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		return ComposeScreen.shows(view, text);
	}

	private interface Question {
		boolean ask() throws Exception;
	}

	/**
	 * Exceptions from the question become AssertionError, so a failing client call stops the test
	 * instead of reading as a false answer.
	 */
	private static boolean ask(Question question) {
		try {
			return question.ask();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static DialogFragment composer(ComposeScreen screen) throws InterruptedException {
		// Waits for the composer fragment tagged newTweet before returning it.
		assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
		return (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
	}

	private static void send(ComposeScreen screen, DialogFragment composer, String text) {
		((TextView) composer.getDialog().findViewById(R.id.AutoCompleted)).setText(text);
		composer.getDialog().findViewById(R.id.ButtonSendTweet).performClick();
	}
}
