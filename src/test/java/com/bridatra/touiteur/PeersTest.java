/*
 * Robolectric tests of the peer store: the composer's mention completion fed by stored peers and
 * the content provider, the upgrade of a version 3 peers table, and a stored peer's name and
 * avatar filling in for a caller that passes none. The first test drives a ComposeScreen and polls
 * with its waitFor. The other two call PeerDatabaseHelper and DBPeers directly.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import androidx.fragment.app.DialogFragment;

import com.bridatra.socialapi.User;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.touiteur.peers.PeerCursor;
import com.bridatra.touiteur.peertable.PeerTableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeersTest {

	@Test
	public void typingAtFrInTheComposerOffersFriendAloneAndTheProviderReadsThePeers() throws Exception {
		ComposeScreen screen = new ComposeScreen();
		try {
			// the app stores the peers it meets: the timeline's, the account's friends
			assertTrue(screen.waitFor(() -> count(PeerCache.queryPeers(TwitterNetwork.class, true, null)) >= 3));
			// The composer is opened only after PeerCache holds at least three Twitter peers, so
			// completion has rows to filter. Each polled cursor goes through count, which closes
			// it.
			screen.main.findViewById(R.id.fabButton).performClick();
			assertTrue(screen.waitFor(() -> screen.main.getSupportFragmentManager().findFragmentByTag("newTweet") != null));
			DialogFragment composer = (DialogFragment) screen.main.getSupportFragmentManager().findFragmentByTag("newTweet");
			AutoCompleteTextView text = composer.getDialog().findViewById(R.id.AutoCompleted);
			// Filtering runs after typing, not at once, so the adapter is polled below rather than
			// read a single time. The check wants exactly one offer, and that offer's PeerCursor
			// screen must be friend.
			text.append("@fr");
			ListAdapter offers = text.getAdapter();
			assertTrue(screen.waitFor(() -> offers.getCount() == 1 && "friend".equals(((PeerCursor) offers.getItem(0)).getScreen())));

			// The same peer must also come back once through the provider's URI when selected by
			// its screen column.
			try (Cursor peers = screen.main.getContentResolver().query(PeerTableColumns.CONTENT_URI, null, "screen=?", new String[] { "friend" }, null)) {
				assertEquals(1, peers.getCount());
			}
		} finally {
			// Closing in finally releases the screen even when a wait assertion fails.
			screen.close();
		}
	}

	@Test
	public void aVersion3PeersDatabaseUpgradesToThePeerTableWithItsUserIds() {
		// A database with a null path lives only in memory. It holds just the old five-column
		// peers table, as a version 3 file would.
		SQLiteDatabase old = SQLiteDatabase.create(null);
		old.execSQL("CREATE TABLE peers (NETWORK INTEGER, SCREEN VARCHAR, NAME VARCHAR, AVATAR VARCHAR, FRESH LONG);");
		// onUpgrade from 3 to 10 runs on that database. The query on the next line throws if
		// peer_table or any of the three named columns is missing, so it checks the schema without
		// reading rows.
		PeerDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).onUpgrade(old, 3, 10);
		old.query("peer_table", new String[] { "user_id", "IS_VERIFIED", "UPDATE_TIME" }, null, null, null, null, null).close();
		// The upgrade must also leave exactly one sqlite_master entry named peer_user_id.
		assertEquals(1, DatabaseUtils.queryNumEntries(old, "sqlite_master", "name=?", new String[] { "peer_user_id" }));
		old.close();
	}

	@Test
	public void aStoredPeerComesBackWithItsNameAndAvatarWhenTheCallerHasNone() {
		// The first call stores the peer with a name, an avatar and 1000. The second passes null
		// for both, 0 and true, and must get the stored name and avatar back.
		DBPeers.instance.getTwitterUser("someone", "Some One", "https://pics.example/someone.png", 1000, false);
		User<TwitterNetwork> user = DBPeers.instance.getTwitterUser("someone", null, null, 0, true);
		assertEquals("Some One", user.getDisplayName());
		assertEquals("https://pics.example/someone.png", user.getPic(0));
	}

	/**
	 * try-with-resources closes the cursor after reading its count, so lambdas can poll queries
	 * without leaving cursors open.
	 */
	private static int count(Cursor cursor) {
		try (Cursor c = cursor) {
			return c.getCount();
		}
	}
}
