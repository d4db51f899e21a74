package com.galdenix.twitter.binding.directmessages;

import static org.junit.Assert.assertEquals;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TweetId;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.Touiteur;
import com.galdenix.twitter.binding.direct_messages.EventsPage;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;
import java.util.List;

/**
 * A page of direct message events (v1.1 direct_messages/events/list) read into messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class DirectMessageEventsTest {

	/**
	 * created_timestamp is the id followed by "000", in milliseconds: event 110 is dated 110000.
	 * Recipient 1 is the account and sender 2 the other user.
	 */
	private static String event(String id, String extra, String text) {
		return "{'type':'message_create','id':'" + id + "','created_timestamp':'" + id + "000'," + extra
				+ "'message_create':{'target':{'recipient_id':'1'},'sender_id':'2','source_app_id':'7','message_data':{'text':'" + text
				+ "','entities':{'hashtags':[],'symbols':[],'user_mentions':[],'urls':[]}}}}";
	}

	@Test
	public void eachEventOfAPageBecomesADirectMessageWhateverQuickReplyItCarries() throws Exception {
		TwitterAccount account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), "t", "s");
		// initiated_via comes as an object, as null and as missing; each form must still give a
		// message.
		String json = "{'events':[" + event("110", "'initiated_via':{'tweet_id':'99'},", "hi &amp; bye") + ","
				+ event("111", "'initiated_via':null,", "second") + "," + event("112", "", "third") + "],'next_cursor':'abc'}";
		EventsPage page = (EventsPage) new EventListAdapter(account).read(new JsonReader(new StringReader(json.replace('\'', '"'))));
		// next_cursor is kept as the page cursor for the next request.
		assertEquals("abc", page.cursor);

		List<TouitTweet> messages = DirectMessageConverter.toTouits(account, page);
		assertEquals(3, messages.size());
		assertEquals(TweetId.fromId(110), messages.get(0).getId());
		assertEquals("hi & bye", messages.get(0).getText());
		// The date is taken as is from created_timestamp, already in milliseconds.
		assertEquals(110000L, messages.get(0).getDate());
		// 3 is the type of a direct message.
		assertEquals(3, messages.get(0).getType());
		assertEquals("second", messages.get(1).getText());
		assertEquals("third", messages.get(2).getText());
	}
}
