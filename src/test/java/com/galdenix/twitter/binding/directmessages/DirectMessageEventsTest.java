/*
 * Reads a page of direct message events with EventListAdapter and converts it with
 * DirectMessageConverter into TouitTweet messages for an account whose user has id 1. The JSON is
 * written with single quotes, which become double quotes before reading. The first test varies the
 * initiated_via field; the second adds fields and an attachment beside the known ones and reads
 * them on a separate thread with a time limit.
 */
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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * A page of direct message events (v1.1 direct_messages/events/list) read into messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class DirectMessageEventsTest {

	/**
	 * Builds one message_create event from user 2 to user 1; the timestamp is the id followed by
	 * "000", so event "110" carries 110000. The extra text goes in before message_create and must
	 * end with a comma when it is not empty.
	 */
	private static String event(String id, String extra, String text) {
		return "{'type':'message_create','id':'" + id + "','created_timestamp':'" + id + "000'," + extra
				+ "'message_create':{'target':{'recipient_id':'1'},'sender_id':'2','source_app_id':'7','message_data':{'text':'" + text
				+ "','entities':{'hashtags':[],'symbols':[],'user_mentions':[],'urls':[]}}}}";
	}

	@Test
	public void eachEventOfAPageBecomesADirectMessageWhateverQuickReplyItCarries() throws Exception {
		TwitterAccount account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), "t", "s");
		// Three events: one with an initiated_via object, one with null and one without the field;
		// all three must come through.
		String json = "{'events':[" + event("110", "'initiated_via':{'tweet_id':'99'},", "hi &amp; bye") + ","
				+ event("111", "'initiated_via':null,", "second") + "," + event("112", "", "third") + "],'next_cursor':'abc'}";
		EventsPage page = (EventsPage) new EventListAdapter(account).read(new JsonReader(new StringReader(json.replace('\'', '"'))));
		// next_cursor is kept on the page as cursor.
		assertEquals("abc", page.cursor);

		List<TouitTweet> messages = DirectMessageConverter.toTouits(account, page);
		assertEquals(3, messages.size());
		assertEquals(TweetId.fromId(110), messages.get(0).getId());
		assertEquals("hi & bye", messages.get(0).getText());
		// The date is created_timestamp read as milliseconds.
		assertEquals(110000L, messages.get(0).getDate());
		assertEquals(TouitTweet.TOUIT_DIRECT, messages.get(0).getType());
		assertEquals("second", messages.get(1).getText());
		assertEquals("third", messages.get(2).getText());
	}

	@Test
	public void fieldsTheReaderDoesNotKnowAreSkipped() throws Exception {
		TwitterAccount account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), "t", "s");
		String json = "{'events':[{'type':'message_create','id':'120','created_timestamp':'120000','source':'web',"
				+ "'message_create':{'target':{'recipient_id':'1','recipient_type':'user'},'sender_id':'2','source_app_id':'7','quoted_content':null,"
				+ "'message_data':{'text':'a picture','attachment':{'media':{'id':5,'id_str':'5','media_url_https':'https://pbs.twimg.com/media/a.jpg',"
				+ "'url':'https://t.co/p','display_url':'pic.twitter.com/p','expanded_url':'https://twitter.com/p','type':'photo','indices':[10,33]},'type':'media'}}}}],'next_cursor':'abc'}";
		// read on a daemon thread: a reader stuck on an unread value fails the test instead of hanging it
		FutureTask<EventsPage> read = new FutureTask<>(() -> (EventsPage) new EventListAdapter(account).read(new JsonReader(new StringReader(json.replace('\'', '"')))));
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		// After 10 s get throws TimeoutException and fails the test; the daemon thread cannot keep
		// the JVM alive.
		EventsPage page = read.get(10, TimeUnit.SECONDS);
		assertEquals("abc", page.cursor);
		// Known fields next to the unknown ones are still read.
		assertEquals("1", page.events.get(0).messageCreate.target.recipientId);
		assertEquals("media", page.events.get(0).messageCreate.messageData.attachment.type);

		List<TouitTweet> messages = DirectMessageConverter.toTouits(account, page);
		// The attachment and extra fields neither add nor drop a message.
		assertEquals(1, messages.size());
		assertEquals(TweetId.fromId(120), messages.get(0).getId());
	}
}
