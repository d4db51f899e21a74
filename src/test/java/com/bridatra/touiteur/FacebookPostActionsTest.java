package com.bridatra.touiteur;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Parcel;

import androidx.appcompat.app.AlertDialog;

import com.bridatra.socialapi.ListPagingInteger;
import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.TouitListThreaded;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookId;
import com.bridatra.socialapi.facebook.FacebookPaging;
import com.bridatra.socialapi.facebook.TouitListFacebookComments;
import com.bridatra.socialapi.facebook.TouitFacebook;
import com.bridatra.touiteur.touits.FacebookTouitActions;
import com.bridatra.touiteur.touits.TouitActions.TouitAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import facebookstandin.FacebookStandIn;
import twitterstandin.TwitterStandIn;

/** The actions of a post of the Facebook wall (FacebookExpandedViewHolder calls performAction): like, delete, comments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookPostActionsTest {
	private static final String HELLO = "Hello from the Graph API stand-in";
	private ComposeScreen screen;
	/**
	 * Assigned only in open(), so it stays null in the test that has its own Graph API handler.
	 */
	private FacebookStandIn standIn;

	private TouitFacebook wallPost(String message) throws InterruptedException {
		FacebookId id = FacebookId.fromString(standIn.idOf(message), 0);
		// The reload started by open() has to store the wall first; read at once, the table could
		// still lack the post.
		screen.waitFor(() -> TouitDatabase.getInstance().getTouitFromTable(id, false) != null);
		return (TouitFacebook) TouitDatabase.getInstance().getTouitFromTable(id, false);
	}

	private void open() throws Exception {
		screen = new ComposeScreen();
		FacebookSignIn.signIn();
		standIn = FacebookStandIn.start();
		RestUpdateManager.instance.reload(false, false, true);
	}

	@Test
	public void aLikeAndADeleteReachTheServer() throws Exception {
		open();
		try {
			FacebookTouitActions.getInstance().performAction(TouitAction.FAVORITE, screen.main, wallPost(HELLO), false);
			assertTrue(screen.waitFor(() -> standIn.likes("Stand-in User", HELLO)));
			// DELETE shows an AlertDialog first; the next line confirms it with the positive
			// button.
			FacebookTouitActions.getInstance().performAction(TouitAction.DELETE, screen.main, wallPost("My first post on the wall"), false);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(screen.waitFor(() -> standIn.idOf("My first post on the wall") == null));
		} finally {
			screen.close();
		}
	}

	/** The Graph API leaves "from" out of the posts of authors it hides from the app: the wall's other posts still load. */
	@Test
	public void aPostWithNoAuthorLeavesTheOtherPostsLoaded() throws Exception {
		screen = new ComposeScreen();
		FacebookSignIn.signIn();
		// created_time in the pattern the JSON uses: seconds and a numeric zone offset with no
		// colon, such as +0100.
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
		TwitterStandIn.start(0).serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A path ending in /feed gets two posts, the first with no "from" field; /picture gets
			// an object with a url; any other path gets an empty data list.
			String json = path.endsWith("/feed") ? "{\"data\":[{\"id\":\"100009_7\",\"message\":\"Posted by a hidden author\",\"created_time\":\"" + now + "\"},"
					+ "{\"id\":\"100002_8\",\"from\":{\"id\":\"100002\",\"name\":\"A Facebook Friend\"},\"message\":\"Posted next to it\",\"created_time\":\"" + now + "\"}]}"
					: path.endsWith("/picture") ? "{\"data\":{\"url\":\"https://graph.facebook.com" + path + "\"}}" : "{\"data\":[]}";
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}, "graph.facebook.com");
		try {
			RestUpdateManager.instance.reloadWithOptions(false, false, true, true);
			// Only the post with an author is checked: it must be stored even though the post
			// before it lacks "from".
			FacebookId next = FacebookId.fromString("100002_8", 0);
			assertTrue(screen.waitFor(() -> TouitDatabase.getInstance().getTouitFromTable(next, false) != null));
		} finally {
			screen.close();
			FacebookStandIn.start(); // the stand-in answers the Graph API again
		}
	}

	@Test
	public void aPostsCommentsOpenAsAColumn() throws Exception {
		open();
		try {
			FacebookTouitActions.getInstance().performAction(TouitAction.REPLIES, screen.main, wallPost(HELLO), false);
			// Robolectric records the started intent without launching it, so the column activity
			// is built from that intent here.
			ActivityController<PlumeColumn> column = Robolectric.buildActivity(PlumeColumn.class, shadowOf(screen.main).getNextStartedActivity()).setup();
			assertTrue(StandInScreen.waitFor(column.get().getWindow().getDecorView(), "Nice to see you here"));
			column.pause().stop().destroy();
		} finally {
			screen.close();
		}
	}

	/** The comments list restored from a saved state (the column's bundle up to Android 6) still loads its post's comments. */
	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void theCommentsListRestoredFromItsSavedStateLoadsThePostsComments() throws Exception {
		open();
		try {
			FacebookAccount account = AccountRegistry.getInstance().getDefaultAccountForType(FacebookAccount.class);
			Parcel parcel = Parcel.obtain();
			// writeParcelable stores the class name along with the fields, which lets
			// readParcelable rebuild the list.
			parcel.writeParcelable(new TouitListFacebookComments(account, (FacebookId) wallPost(HELLO).getId(), TouitListThreaded.WaitType.LOADING), 0);
			// Rewinds so that reading starts at the written data rather than after it.
			parcel.setDataPosition(0);
			TouitListFacebookComments restored = parcel.readParcelable(getClass().getClassLoader());
			LoadedTouitsInMemory.Builder page = new LoadedTouitsInMemory.Builder(TouitList.SortOrder.NEWER_LAST_REFRESH_START);
			FacebookPaging paging = new FacebookPaging();
			paging.limit = 20;
			restored.loadMemoryPage(page, ListPagingInteger.getFirstPage(), paging);
			String texts = "";
			for (Object touit : page.buildWith(null))
				texts += ((TimeStampedTouit) touit).getText();
			// The joined texts are also the failure message, so a failing run shows what did load.
			assertTrue(texts, texts.contains("Nice to see you here"));
		} finally {
			screen.close();
		}
	}

	@Test
	public void tappingTheAuthorOpensTheProfileWithPostsFriendsAndLikes() throws Exception {
		open();
		try {
			// SHOW_PROFILE starts ProfileFacebook for a result, hence
			// getNextStartedActivityForResult.
			FacebookTouitActions.getInstance().performAction(TouitAction.SHOW_PROFILE, screen.main, wallPost(HELLO), false);
			ActivityController<ProfileFacebook> profile = Robolectric.buildActivity(ProfileFacebook.class, shadowOf(screen.main).getNextStartedActivityForResult().intent).setup();
			android.view.View view = profile.get().getWindow().getDecorView();
			assertTrue(StandInScreen.waitFor(view, "A friend of the stand-in user"));
			assertTrue(StandInScreen.waitFor(view, HELLO));
			// Friends and then Followers each switch the profile's list; Followers is where the
			// liked page shows.
			view.findViewById(R.id.RadioButtonFriends).performClick();
			assertTrue(StandInScreen.waitFor(view, "Signs in to the stand-in"));
			view.findViewById(R.id.RadioButtonFollowers).performClick();
			assertTrue(StandInScreen.waitFor(view, "A page about stand-ins"));
			profile.pause().stop().destroy();
		} finally {
			screen.close();
		}
	}
}
