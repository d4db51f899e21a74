/*
 * Exercises TouitDatabase against tweets created on a running TwitterStandIn through the account's
 * TwitterClient. Each test posts tweets with post, writes them with store, which brackets addTouit
 * calls between startAddingTouits and finishAddingTouits, and reads them back with timeline and
 * find or with getTouit. The database and DBMutes are shared singletons, so mute filters are
 * removed in a finally block and pending main-looper posts are drained before mute changes are
 * announced. The two upgrade tests build old Touits schemas in an in-memory SQLiteDatabase and run
 * the helper's onUpgrade on them directly.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bridatra.socialapi.LoadedTouitsInMemory;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.TouitList;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterTouitPool;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.galdenix.twitter.TwitterClient;
import com.galdenix.twitter.TwitterResponseHandler;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.tophe.body.HttpBodyUrlEncoded;
import co.tophe.parser.BodyToString;
import twitterstandin.TwitterStandIn;

/**
 * TouitDatabase: a batch of tweets read from the stand-in is stored and read back, a failed batch
 * is not, and a deleted tweet (with the retweets of it) is gone and stays gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TouitDatabaseTest {

	private TwitterAccount account;
	private TwitterClient client;
	/**
	 * One TouitDatabase instance serves every test; it is fetched when the test object is built,
	 * before setUp runs.
	 */
	private final TouitDatabase db = TouitDatabase.getInstance();

	@Before
	public void setUp() throws Exception {
		TwitterStandIn.start(0);
		// The RestServer preference is set to localhost before the account and its client are
		// made, so the client's requests reach the TwitterStandIn started just above.
		UserPreferences.getInstance().edit().putString(UserPreferences.RestServer.getKey(), "localhost").commit();
		// Waits until the account registry has loaded, so that addAccount works on loaded data.
		AccountRegistry.getInstance().waitForDataLoaded();
		account = (TwitterAccount) SocialApi.getAccountProvider().addAccount(new UserTwitter("standin", null, null), StandInAccount.TOKEN, "standin-secret");
		client = account.getClient();
	}

	private TouitTweet post(String path, String status) throws Exception {
		HttpBodyUrlEncoded body = new HttpBodyUrlEncoded();
		// A retweet posts with no status, so the body stays empty when status is null.
		if (status != null)
			body.add("status", status);
		String json = TwitterClient.execute(client.buildPostRequest(path, TwitterClient.EndpointKind.apiKind, body,
				new TwitterResponseHandler<String>(BodyToString.INSTANCE)));
		// Only the id is read from the JSON reply; the tweet is then fetched again with getTweet,
		// so the caller gets the TouitTweet as the client parses it.
		return client.getTweet(TweetId.fromId(JsonParser.parseString(json).getAsJsonObject().get("id").getAsLong()));
	}

	private boolean store(boolean success, TimeStampedTouit<?>... touits) {
		db.startAddingTouits();
		// added ends true only if every addTouit returned Boolean.TRUE; &= still calls addTouit
		// after a false or null, so every touit is offered to the batch. Re-storing a tweet
		// already marked gone, for example, makes the result false.
		boolean added = true;
		for (TimeStampedTouit<?> touit : touits)
			added &= db.addTouit(touit) == Boolean.TRUE;
		// The success flag decides whether the batch is kept; the type comes from the first touit,
		// so touits must not be empty.
		db.finishAddingTouits(success, account, touits[0].getType());
		return added;
	}

	private LoadedTouitsInMemory.Builder<?> timeline() {
		LoadedTouitsInMemory.Builder<?> page = new LoadedTouitsInMemory.Builder<Object>(TouitList.SortOrder.NEWER_FIRST);
		// Each call reads the database afresh into a new NEWER_FIRST builder, so later calls see
		// what markGone and mute changes did.
		db.loadTouitsPage(page, 0, 100, account, new int[] { 1, 2 }, new TwitterTouitPool());
		return page;
	}

	private static TimeStampedTouit<?> find(LoadedTouitsInMemory.Builder<?> page, TweetId id) {
		// Linear scan by id; null when the page has no such touit.
		for (TimeStampedTouit<?> t : page.touits)
			if (t.getId().equals(id))
				return t;
		return null;
	}

	@Test
	public void aStoredRetweetReadsBackAndADeletedTweetIsGoneWithItsRetweets() throws Exception {
		TouitTweet own = post("statuses/update", "kept in the database");
		TouitTweet original = post("statuses/update", "to be retweeted then deleted");
		TouitTweet retweet = post("statuses/retweet/" + original.getId().getString(), null);
		assertTrue(store(true, own, retweet));

		// The stored retweet reads back with the original's text and with the account's screen
		// name as retweeter.
		TouitTweet read = (TouitTweet) find(timeline(), retweet.getId());
		assertEquals("to be retweeted then deleted", read.getText());
		assertEquals("standin", read.getRetweeter().getScreenName());

		// deleting the original takes the retweet of it away too
		assertTrue(db.markGone(original.getId()));
		LoadedTouitsInMemory.Builder<?> page = timeline();
		assertNull(find(page, retweet.getId()));
		// Only what is tied to the deleted original leaves; the unrelated own tweet stays.
		assertTrue(find(page, own.getId()) != null);

		assertTrue(db.markGone(own.getId()));
		assertNull(find(timeline(), own.getId()));
		// a deleted tweet read again from the network is not stored again
		assertFalse(store(true, own));
		assertNull(find(timeline(), own.getId()));
	}

	@Test
	public void aFailedBatchStoresNothing() throws Exception {
		TouitTweet tweet = post("statuses/update", "lost with its batch");
		// addTouit accepts the tweet, so store returns true, yet finishing with success false
		// leaves nothing for getTouit to find.
		assertTrue(store(false, tweet));
		assertNull(db.getTouit(tweet.getId()));
		// The same tweet stored again in a successful batch is then kept.
		assertTrue(store(true, tweet));
		assertEquals("lost with its batch", db.getTouit(tweet.getId()).getText());
	}

	/** What DBMutes posts to its listeners on the UI thread (a post left from an earlier test may be dropped). */
	private void mutesChanged() {
		// Runs the posts waiting on the main looper first, so they execute before the explicit
		// notification that follows.
		shadowOf(Looper.getMainLooper()).idle();
		db.onMemoryDbChanged(DBMutes.instance);
	}

	@Test
	public void aMutedUserOrWordHidesTheirTouitsUntilUnmuted() throws Exception {
		TouitTweet hello = client.getTweet(TweetId.fromId(1000)); // by @friend: "Hello from the Twitter stand-in #welcome"
		TouitTweet own = post("statuses/update", "nothing muted here");
		store(true, hello, own);
		// These TouitFilter values undo the filters added below; the user filter is named without
		// the @ that addFilter receives.
		DBMutes.TouitFilter user = new DBMutes.TouitFilter("friend", DBMutes.FilterType.FILTER_USER);
		DBMutes.TouitFilter word = new DBMutes.TouitFilter("welcome", DBMutes.FilterType.FILTER_TEXT);
		try {
			// Filters are added only after DBMutes has loaded its data.
			DBMutes.instance.waitForDataLoaded();
			DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_USER, "@friend", true);
			mutesChanged();
			// The user filter hides the tweet by @friend but leaves the own tweet.
			assertNull(find(timeline(), hello.getId()));
			assertTrue(find(timeline(), own.getId()) != null);
			DBMutes.instance.removeFilter(user);
			// With the user filter gone, a text filter on the word welcome hides the same tweet.
			DBMutes.instance.addFilter(DBMutes.FilterType.FILTER_TEXT, "welcome", true);
			mutesChanged();
			assertNull(find(timeline(), hello.getId()));
		} finally {
			// Both filters are removed even when an assertion fails, since DBMutes.instance is
			// shared with later tests.
			DBMutes.instance.removeFilter(user);
			DBMutes.instance.removeFilter(word);
			mutesChanged();
		}
		// Once unmuted the tweet shows again, so muting hid it without deleting it from the
		// database.
		assertTrue(find(timeline(), hello.getId()) != null);
	}

	@Test
	public void aVersion19DatabaseUpgradesWithTheQuotedTableOfTheLatestVersion() {
		SQLiteDatabase old = SQLiteDatabase.create(null);
		old.execSQL("CREATE TABLE Touits (ID_TOUIT LONG primary key, _ID VARCHAR default null, SENDER VARCHAR not null, USERNAME VARCHAR not null, DEST VARCHAR not null, SOURCE VARCHAR not null, TEXT VARCHAR not null, SPANS VARCHAR, PIC VARCHAR, PIC_RT VARCHAR default null, COLORLINK VARCHAR, MENTION INTEGER not null, REPLYTO LONG default 0, DATE LONG not null, PROTECTED INTEGER default 0, GEO_LAT DOUBLE not null DEFAULT -1.0, GEO_LONG DOUBLE not null DEFAULT -1.0,GEO_NAME VARCHAR default null, RT_SCREEN VARCHAR default null, RT_NAME VARCHAR default null, GONE INTEGER default 0, HOT INTEGER default 0, PEER_SCREEN VARCHAR default null, PEER_NAME VARCHAR default null, FAVORITED INTEGER default 0);");
		db.helper.onUpgrade(old, 19, 26);
		// The query fails unless the upgrade created a Quoted table holding every column of
		// touitColumns; no row is read, so the cursor is closed at once.
		old.query("Quoted AS t1", TouitDatabase.touitColumns, null, null, null, null, null).close();
		old.close();
	}

	@Test
	public void aVersion8DatabaseUpgradesWithItsCachedTouit() {
		SQLiteDatabase old = SQLiteDatabase.create(null);
		// This version 8 table has no FAVORITED column.
		old.execSQL("CREATE TABLE Touits (ID_TOUIT LONG primary key, SENDER VARCHAR not null, USERNAME VARCHAR not null, DEST VARCHAR not null, SOURCE VARCHAR not null, TEXT VARCHAR not null, PIC VARCHAR, COLORLINK VARCHAR, MENTION INTEGER not null, REPLYTO LONG default 0, DATE LONG not null, GEO_LAT DOUBLE not null DEFAULT -1.0, GEO_LONG DOUBLE not null DEFAULT -1.0, PIC_RT VARCHAR default null, PROTECTED INTEGER default 0, SPANS VARCHAR default null);");
		old.execSQL("INSERT INTO Touits (ID_TOUIT, SENDER, USERNAME, DEST, SOURCE, TEXT, MENTION, DATE) VALUES (42, 'Friend', 'friend', 'standin', 'web', 'Cached', 1, 1000);");
		db.helper.onUpgrade(old, 8, 26);
		// Selecting FAVORITED fails unless the upgrade added that column, and moveToFirst shows
		// row 42 survived with its text.
		try (Cursor cursor = old.query("Touits", new String[] { "TEXT", "FAVORITED" }, "ID_TOUIT=42", null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("Cached", cursor.getString(0));
		}
		old.close();
	}
}
