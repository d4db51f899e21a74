package com.galdenix.twitter;

import static org.junit.Assert.assertEquals;

import com.bridatra.socialapi.twitter.TouitTweet;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.UserTwitter;
import com.bridatra.touiteur.Touiteur;
import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class TweetParsingTest {

	private final TwitterAccount account = new TwitterAccount(new UserTwitter(1L, "standin", null, null), "t", "s");

	private TouitTweet parse(String json) throws Exception {
		return new TweetJsonAdapter(account).read(new JsonReader(new StringReader(json.replace('\'', '"'))));
	}

	private static String user(long id, String name) {
		return "{'id':" + id + ",'id_str':'" + id + "','screen_name':'" + name + "','name':'" + name + "'}";
	}

	@Test
	public void explore() throws Exception {
		TouitTweet t = parse("{'id':20,'created_at':'Mon Dec 14 07:00:00 +0000 2026','truncated':true,'text':'short https://t.co/a','user':" + user(2, "friend")
				+ ",'entities':{'urls':[]},'extended_tweet':{'full_text':'a long text &amp; more https://t.co/x','display_text_range':[0,37],'entities':{'urls':[{'url':'https://t.co/x','expanded_url':'https://example.com/page','display_url':'example.com/page','indices':[23,37]}]}}}");
		System.out.println("EXT text=[" + t.getText() + "] link=[" + t.getLinkText() + "] id=" + t.getId());
		TouitTweet r = parse("{'id':30,'in_reply_to_status_id_str':'20','in_reply_to_screen_name':'friend','full_text':'@friend @other thanks!','display_text_range':[15,22],'user':" + user(1, "standin")
				+ ",'entities':{'user_mentions':[{'id':2,'id_str':'2','screen_name':'friend','indices':[0,7]},{'id':3,'id_str':'3','screen_name':'other','indices':[8,14]}]}}");
		System.out.println("REPLY text=[" + r.getText() + "] mentions=" + r.getMentions() + " type=" + r.getType());
	}
}
