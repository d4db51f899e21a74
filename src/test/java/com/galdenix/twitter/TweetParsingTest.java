/*
 * Feeds hand-written status JSON to TweetJsonAdapter, built for an account whose user has id 1 and
 * screen name "standin", and checks the TouitTweet that comes back. The quoted-tweet test also
 * reads the touit database after the write the adapter leaves on the serial executor.
 */
package com.galdenix.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridatra.media.AsyncTaskExecutor;
import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.TouitDatabase;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;

/**
 * TweetJsonAdapter: how a status object becomes the touit shown (retweets, extended and quoted
 * tweets, replies, entities into display text, mentions of the account).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TweetParsingTest {

	/**
	 * The account's user is id 1, "standin", so a mention of "standin" in a status makes it a
	 * mention of the account.
	 */
	private final TwitterAccount account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), "t", "s");

	private TouitTweet parse(String json) throws Exception {
		// Every single quote becomes a double quote before reading, so no text in the test JSON
		// may hold an apostrophe.
		return new TweetJsonAdapter(account).read(new JsonReader(new StringReader(json.replace('\'', '"'))));
	}

	/**
	 * A minimal user object that uses one value for id and id_str and one for screen name and
	 * display name.
	 */
	private static String user(long id, String name) {
		return "{'id':" + id + ",'id_str':'" + id + "','screen_name':'" + name + "','name':'" + name + "'}";
	}

	@Test
	public void aRetweetShowsTheOriginalTextAndAuthorWithTheRetweeter() throws Exception {
		TouitTweet t = parse("{'id':50,'created_at':'Mon Dec 14 07:00:00 +0000 2026','full_text':'RT @friend: original words','user':" + user(3, "retweeter")
				+ ",'retweeted_status':{'id':40,'created_at':'Sun Dec 13 07:00:00 +0000 2026','full_text':'original words','user':" + user(2, "friend") + "}}");
		// Text and sender come from retweeted_status, not from the outer "RT @friend:" text; the
		// outer user becomes the retweeter.
		assertEquals("original words", t.getText());
		assertEquals("friend", t.getSender().getScreenName());
		assertEquals("retweeter", t.getRetweeter().getScreenName());
		// listed under the retweet's id and date, pointing at the original
		assertEquals(TweetId.fromId(50), t.getId());
		assertEquals(TweetId.fromId(40), t.getRetweetId());
		assertEquals(TouitTweet.TOUIT_NORMAL, t.getType());
	}

	@Test
	public void anExtendedTweetShowsItsFullTextWithLinksAsDisplayed() throws Exception {
		// truncated is true, so the text and entities of extended_tweet are read instead of the
		// outer ones.
		TouitTweet t = parse("{'id':20,'truncated':true,'text':'short https://t.co/a','user':" + user(2, "friend")
				+ ",'entities':{'urls':[]},'extended_tweet':{'full_text':'a long text &amp; more https://t.co/x','entities':{'urls':[{'url':'https://t.co/x','expanded_url':'https://example.com/page','display_url':'example.com/page','indices':[23,37]}]}}}");
		// &amp; is unescaped and the t.co link is replaced by its display_url; getLinkText keeps
		// the expanded_url instead.
		assertEquals("a long text & more example.com/page", t.getText());
		assertEquals("a long text & more https://example.com/page", t.getLinkText());
		assertEquals(TweetId.fromId(20), t.getId());
	}

	@Test
	public void aReplyHidesItsLeadingMentionsAndAMentionOfTheAccountIsTypeMention() throws Exception {
		// display_text_range [17,31] begins after the two leading mentions, so both are cut from
		// the text, and "@standin" names the account, which makes the type a mention.
		TouitTweet reply = parse("{'id':30,'in_reply_to_status_id_str':'20','in_reply_to_screen_name':'friend','full_text':'@friend @standin thanks @other!','display_text_range':[17,31],'user':" + user(2, "friend")
				+ ",'entities':{'user_mentions':[{'id':2,'id_str':'2','screen_name':'friend','indices':[0,7]},{'id':1,'id_str':'1','screen_name':'standin','indices':[8,16]},{'id':4,'id_str':'4','screen_name':'other','indices':[24,30]}]}}");
		assertEquals("thanks @other!", reply.getText());
		assertEquals(TouitTweet.TOUIT_MENTION, reply.getType());
		// The reply target comes from in_reply_to_status_id_str.
		assertEquals(TweetId.fromId(20), reply.getReplyto());
	}

	@Test
	public void aQuotedTweetIsStoredApartInTheDatabase() throws Exception {
		TouitTweet t = parse("{'id':61,'full_text':'look at this','quoted_status_id_str':'60','user':" + user(2, "friend")
				+ ",'quoted_status':{'id':60,'full_text':'the quoted words','user':" + user(3, "other") + "}}");
		assertEquals(60, t.getQuotedStatusId());
		// Submitting an empty task and waiting for it lets the quoted tweet's earlier write on the
		// serial executor finish first.
		AsyncTaskExecutor.serialExecutor.submit(() -> null).get(10, TimeUnit.SECONDS);
		assertEquals("the quoted words", TouitDatabase.getInstance().getTouitFromTable(TweetId.fromId(60), true).getText());
		// The quoted tweet is found in the table with the true flag, but getTouit returns nothing
		// for its id.
		assertNull(TouitDatabase.getInstance().getTouit(TweetId.fromId(60)));
	}

	@Test
	public void aPointWithAnAltitudeIsPlacedAtItsLatitudeAndLongitude() throws Exception {
		TouitTweet t = parse("{'id':70,'full_text':'up here','user':" + user(2, "friend")
				+ ",'coordinates':{'type':'Point','coordinates':[2.35,48.85,35.0]}}");
		// A delta of 0 requires both values to pass through unchanged.
		assertEquals(48.85, t.getGeoLocation().latitude, 0);
		assertEquals(2.35, t.getGeoLocation().longitude, 0);
	}
}
