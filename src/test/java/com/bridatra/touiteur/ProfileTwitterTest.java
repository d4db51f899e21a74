package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.User;
import com.galdenix.twitter.Relationship;
import com.galdenix.twitter.TwitterClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTwitterTest {

	@Test
	public void theProfileOfAScreenNameShowsTheUserAndTheirTweets() throws Exception {
		StandInScreen.signIn();
		// The screen name is passed here with a leading @ and elsewhere without one. Both must
		// reach the A Friend profile.
		Intent intent = ProfileTwitter.intentForScreenName(RuntimeEnvironment.getApplication(), "@friend");
		ActivityController<ProfileTwitter> controller = Robolectric.buildActivity(ProfileTwitter.class, intent).setup();
		View screen = controller.get().getWindow().getDecorView();
		// Each waitFor draws frames for up to 20 s. Both the display name and one of the user's
		// tweets must appear.
		assertTrue(StandInScreen.waitFor(screen, "A Friend"));
		assertTrue(StandInScreen.waitFor(screen, "Hello from the Twitter stand-in"));
		controller.pause().stop().destroy();
	}

	@Test
	public void theProfileOfAnUnknownUserSaysSoAndCloses() throws Exception {
		StandInScreen.signIn();
		Intent intent = ProfileTwitter.intentForScreenName(RuntimeEnvironment.getApplication(), "nosuchuser");
		ActivityController<ProfileTwitter> controller = Robolectric.buildActivity(ProfileTwitter.class, intent).setup();
		ProfileTwitter profile = controller.get();
		// Up to 100 frames are drawn, each idling the looper 200 ms and sleeping 50 ms, which
		// gives the failed lookup time to finish the activity. The loop stops as soon as it does.
		for (int i = 0; i < 100 && !profile.isFinishing(); i++)
			StandInScreen.frame(profile.getWindow().getDecorView());
		assertTrue(profile.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void theProfileMenuUnfollowsFollowsAndBlocksOnTheServer() throws Exception {
		StandInScreen.signIn();
		Intent intent = ProfileTwitter.intentForScreenName(RuntimeEnvironment.getApplication(), "friend");
		ActivityController<ProfileTwitter> controller = Robolectric.buildActivity(ProfileTwitter.class, intent).setup();
		ProfileTwitter profile = controller.get();
		View screen = profile.getWindow().getDecorView();
		assertTrue(StandInScreen.waitFor(screen, "A Friend"));
		TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		// profileUser is read after the name is shown, so it is the loaded user that the relation
		// checks use.
		User<TwitterNetwork> friend = profile.profileUser;
		assertTrue(account.getClient().relationFor(account.getUser(), friend).isFollowing());

		// Polls until the menu reflects the current relation, then clicks. The lifecycle round
		// trip right after the click happens while the unfollow task may still be running.
		waitForTitle(profile, R.id.ButtonMenuFollow, R.string.menu_unfollow);
		click(profile, R.id.ButtonMenuFollow);
		// coming back to the screen while the unfollow runs hands the relations over again: it is not done twice
		controller.pause().stop().start().resume();
		// After the round trip the title must turn to follow, the not-following message must show,
		// and the server must report no follow. This shows the unfollow took effect.
		waitForTitle(profile, R.id.ButtonMenuFollow, R.string.menu_follow);
		waitForMessage(profile, R.string.profile_followingnot);
		assertFalse(account.getClient().relationFor(account.getUser(), friend).isFollowing());

		click(profile, R.id.ButtonMenuFollow);
		waitForTitle(profile, R.id.ButtonMenuFollow, R.string.menu_unfollow);
		waitForMessage(profile, R.string.profile_following);
		assertTrue(account.getClient().relationFor(account.getUser(), friend).isFollowing());

		// Blocking must also drop the follow at the server, which is checked on the same
		// Relationship below.
		click(profile, R.id.ButtonMenuBlock);
		waitForTitle(profile, R.id.ButtonMenuBlock, R.string.menu_unblock);
		waitForMessage(profile, R.string.profile_blocking);
		Relationship relation = account.getClient().relationFor(account.getUser(), friend);
		assertTrue(relation.isBlocking());
		assertFalse(relation.isFollowing());

		click(profile, R.id.ButtonMenuBlock);
		waitForTitle(profile, R.id.ButtonMenuBlock, R.string.menu_block);
		waitForMessage(profile, R.string.profile_blockingnot);
		assertFalse(account.getClient().relationFor(account.getUser(), friend).isBlocking());
		// Unblocking does not bring the follow back, so it is set again through the client. This
		// restores the followed state this test starts from.
		account.getClient().setFriendship(friend, true);
		controller.pause().stop().destroy();
	}

	@Test
	public void aSwitchInARecycledAccountRowTogglesTheAccountTheRowNowShows() throws Exception {
		StandInScreen.signIn();
		Intent intent = ProfileTwitter.intentForScreenName(RuntimeEnvironment.getApplication(), "friend");
		ActivityController<ProfileTwitter> controller = Robolectric.buildActivity(ProfileTwitter.class, intent).setup();
		ProfileTwitter profile = controller.get();
		TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		// Both rows wrap the same account, unselected, so only the array index tells them apart.
		AccountSelected[] rows = { new AccountSelected(account, false), new AccountSelected(account, false) };
		ListAdapterSelectMultiAccounts adapter = new ListAdapterSelectMultiAccounts(profile, rows);
		ListView list = new ListView(profile);
		// The view made for row 0 is handed back as convertView for row 1, as a ListView does
		// while scrolling.
		View row = adapter.getView(0, null, list);
		adapter.getView(1, row, list); // scrolled: the first row's view now shows the second account
		// The recycled view's switch must toggle rows[1] only. rows[0] staying false shows the
		// listener follows the row the view now shows.
		row.findViewById(R.id.switchbox).performClick();
		assertTrue(rows[1].isSelected);
		assertFalse(rows[0].isSelected);
		controller.pause().stop().destroy();
	}

	@Test
	public void hideRetweetsFromTheProfileHidesTheirRetweetsAndARefusedRequestChangesNothing() throws Exception {
		// friend retweets a stranger's post, so the home timeline shows those words only while
		// friend's retweets are wanted.
		TwitterStandIn standIn = TwitterStandIn.start(0);
		standIn.retweet("friend", standIn.post("stranger", "Words that friend retweets"));
		ComposeScreen screen = new ComposeScreen();
		assertTrue(screen.waitFor(() -> screen.shows("Words that friend retweets")));
		// the sender's profile, from the avatar of one of friend's tweets
		View row = ComposeScreen.find(screen.main.getWindow().getDecorView(), "@standin welcome aboard");
		// Climbs from the matched text to the row view just under the RecyclerView, where the
		// avatar image lives.
		while (!(row.getParent() instanceof RecyclerView))
			row = (View) row.getParent();
		row.findViewById(R.id.ImageFromTouit).performClick();
		// The avatar click only records a start for result under Robolectric, so the recorded
		// intent is built into an activity here.
		ActivityController<ProfileTwitter> controller = Robolectric.buildActivity(ProfileTwitter.class,
				shadowOf(screen.main).getNextStartedActivityForResult().intent).setup();
		ProfileTwitter profile = controller.get();
		TwitterAccount account = screen.account;
		// The menu first offers hiding retweets. After the click it must offer showing them, the
		// server relation must stop wanting retweets, and the retweet must leave the open
		// timeline.
		waitForTitle(profile, R.id.ButtonMenuBlockRT, R.string.menu_block_rt);
		click(profile, R.id.ButtonMenuBlockRT);
		waitForTitle(profile, R.id.ButtonMenuBlockRT, R.string.menu_unblock_rt);
		waitForMessage(profile, R.string.profile_blocking_rt);
		assertFalse(account.getClient().relationFor(account.getUser(), profile.profileUser).wantsRetweets());
		assertTrue(screen.waitFor(() -> !screen.shows("Words that friend retweets")));
		click(profile, R.id.ButtonMenuBlockRT);
		waitForTitle(profile, R.id.ButtonMenuBlockRT, R.string.menu_block_rt);
		waitForMessage(profile, R.string.profile_blocking_retweets_not);
		assertTrue(account.getClient().relationFor(account.getUser(), profile.profileUser).wantsRetweets());
		assertTrue(screen.waitFor(() -> screen.shows("Words that friend retweets")));

		// refused (429): the filter, the item and the column stay as they were
		standIn.exhaust("friendships/update");
		click(profile, R.id.ButtonMenuBlockRT);
		// the task logs the failure once it has set the filter back
		File log = new File(profile.getFilesDir(), "Plume.log");
		assertTrue(screen.waitFor(() -> log.exists() && read(log).contains("block rt error")));
		// Eight more frames let work queued after the log write reach the screen before the state
		// is checked.
		for (int i = 0; i < 8; i++)
			StandInScreen.frame(screen.main.getWindow().getDecorView());
		assertTrue(DBMutes.instance.isRetweetMuted("friend")); // true: not muted
		// menu rebuilds the options menu from the activity's current state. The title must still
		// offer hiding.
		assertEquals(profile.getString(R.string.menu_block_rt), String.valueOf(menu(profile).findItem(R.id.ButtonMenuBlockRT).getTitle()));
		assertTrue(screen.shows("Words that friend retweets"));
		controller.pause().stop().destroy();
		screen.close();
	}

	@Test
	public void theListPickerAddsTheUserToAListAndRemovesHim() throws Exception {
		StandInScreen.signIn();
		// Each call opens a new profile and returns whether the first list was ticked before the
		// toggle. So false, true, false proves both the add and the remove reached the server.
		assertFalse(toggleFirstList()); // not a member: added
		assertTrue(toggleFirstList()); // a member at the server: removed
		assertFalse(toggleFirstList());

		// refused (429): the picker of the same screen still shows the list the user stays in
		TwitterStandIn.start(0).exhaust("lists/members/destroy");
		// List removals are now refused. open returns only after the profile's loading view has
		// gone or 20 s have passed.
		ActivityController<ProfileTwitter> controller = open("friend", "A Friend");
		ProfileTwitter profile = controller.get();
		assertTrue(toggleFirstList(profile));
		CountDownLatch updated = new CountDownLatch(1); // runs once the update task has run
		// SERIAL_EXECUTOR runs one task at a time in order, so this countDown comes after tasks
		// queued before it. The 20 s bounds the wait.
		AsyncTask.SERIAL_EXECUTOR.execute(updated::countDown);
		assertTrue(updated.await(20, TimeUnit.SECONDS));
		StandInScreen.frame(profile.getWindow().getDecorView());
		// The picker of the same activity must still show the list ticked after the refused
		// removal.
		assertTrue(toggleFirstList(profile));
		controller.pause().stop().destroy();
	}

	@Test
	public void theLocationDialogShowsTheLocationNotTheBio() throws Exception {
		StandInScreen.signIn();
		TwitterAccount account = AccountRegistry.getInstance().getDefaultAccountForType(TwitterAccount.class);
		// A distinct bio and location are set on the server so the test can tell which of the two
		// the dialog shows.
		TwitterClient.ProfileUpdate update = new TwitterClient.ProfileUpdate(account);
		update.description = "Tea and trains";
		update.location = "Lyon";
		update.updateProfile();
		ActivityController<ProfileTwitter> controller = open("standin", "Stand-in User");
		ProfileTwitter profile = controller.get();
		click(profile, R.id.ButtonMenuLocation);
		// The dialog's ButtonTag field must hold the location, Lyon, not the description.
		EditText location = ShadowDialog.getLatestDialog().findViewById(R.id.ButtonTag);
		assertEquals("Lyon", location.getText().toString());
		controller.pause().stop().destroy();
		// Both fields are emptied on the server afterwards, so later tests do not see this bio and
		// location.
		update.description = update.location = "";
		update.updateProfile();
	}

	/** Opens friend's profile and its list picker, ticks or unticks the first list and saves: returns whether it was ticked. */
	private static boolean toggleFirstList() throws Exception {
		ActivityController<ProfileTwitter> controller = open("friend", "A Friend");
		boolean member = toggleFirstList(controller.get());
		controller.pause().stop().destroy();
		return member;
	}

	/**
	 * Clicks the list item, then draws frames for up to 20 s until the latest dialog is a showing
	 * AlertDialog. It reads row 0's checked state, clicks that row, presses the positive button
	 * and returns the state from before the click.
	 */
	private static boolean toggleFirstList(ProfileTwitter profile) throws Exception {
		View screen = profile.getWindow().getDecorView();
		click(profile, R.id.ButtonMenuList);
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());)
			StandInScreen.frame(screen);
		ListView lists = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		StandInScreen.frame(screen);
		boolean member = lists.isItemChecked(0);
		shadowOf(lists).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return member;
	}

	/**
	 * Builds the profile, waits for the given display name, then draws frames for up to 20 s while
	 * the loading view stays VISIBLE. The caller owns the returned controller and tears it down.
	 */
	private static ActivityController<ProfileTwitter> open(String screenName, String name) throws InterruptedException {
		Intent intent = ProfileTwitter.intentForScreenName(RuntimeEnvironment.getApplication(), screenName);
		ActivityController<ProfileTwitter> controller = Robolectric.buildActivity(ProfileTwitter.class, intent).setup();
		assertTrue(StandInScreen.waitFor(controller.get().getWindow().getDecorView(), name));
		// the name may come from the cache: the profile is loaded once its progress is gone
		View loading = controller.get().findViewById(R.id.LinearProfileLoading);
		for (long end = System.currentTimeMillis() + 20000; loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end;)
			StandInScreen.frame(controller.get().getWindow().getDecorView());
		return controller;
	}

	/** The options menu as the activity builds it now. */
	private static Menu menu(ProfileTwitter profile) {
		// A new RoboMenu is built on each call, so titles reflect the activity's state now and not
		// a menu built earlier.
		Menu menu = new RoboMenu(profile);
		profile.onCreateOptionsMenu(menu);
		return menu;
	}

	private static void click(ProfileTwitter profile, int itemId) {
		// The item goes straight to onOptionsItemSelected, with no toolbar view involved.
		profile.onOptionsItemSelected(menu(profile).findItem(itemId));
	}

	/** Waits for the message the activity shows when the relation task has answered. */
	private static void waitForMessage(ProfileTwitter profile, int messageId) throws InterruptedException {
		// The message is formatted with the viewer's user name first and the profile user's
		// second. The assert carries the expected text as its message when it is not found.
		String message = profile.getString(messageId, profile.viewerAccount.getUser().getUserName(), profile.profileUser.getUserName());
		assertTrue(message, StandInScreen.waitFor(profile.getWindow().getDecorView(), message));
	}

	/** Waits until the options menu item shows the title. */
	private static void waitForTitle(ProfileTwitter profile, int itemId, int titleId) throws InterruptedException {
		String title = profile.getString(titleId);
		View screen = profile.getWindow().getDecorView();
		// Up to 100 frames are drawn, rebuilding the menu on each check. The assertEquals below
		// reports the last title if it never changes.
		for (int i = 0; i < 100 && !title.contentEquals(menu(profile).findItem(itemId).getTitle()); i++)
			StandInScreen.frame(screen);
		assertEquals(title, String.valueOf(menu(profile).findItem(itemId).getTitle()));
	}

	private static String read(File file) {
		try {
			// The bytes are decoded with the platform default charset. IOException is wrapped so
			// the method fits inside a lambda.
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
