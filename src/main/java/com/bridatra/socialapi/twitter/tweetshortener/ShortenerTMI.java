/*
 * Expands statuses cut off with a tmi.me link: getId returns the first matching link URL, and
 * getText fetches that URL's JSON form and splices the tweet's missing tail onto the visible
 * prefix. Any failure is logged and yields null, so the caller keeps the original text.
 */
package com.bridatra.socialapi.twitter.tweetshortener;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;

import java.io.BufferedReader;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ShortenerTMI extends Shortener {
	private static final Pattern TMIME_PATTERN = Pattern.compile("(?i)http://(m\\.)?tmi.me/[a-z0-9_-]+");

	@Override
	public String getId(StringUrlSpan status) {
		URLSpan[] foundURL = status.getSpans();
		for (int i = 0; i < foundURL.length; i++) {
			Matcher m = TMIME_PATTERN.matcher(foundURL[i].getURL());
			if (m.find())
				return m.group();
		}
		return null;
	}
	
	@Override
	public StringUrlSpan getText(Spannable status, String id) {
		StringBuilder xmlString;
		try {
			URI uri = new URI(id + "?format=json");
			BufferedReader reader = new BufferedReader(getInputStreamReader(uri), 8192);
			xmlString = getResponseString(reader);

			JSONTokener jtokens = new JSONTokener(xmlString.toString());
			JSONObject jobj = new JSONObject(jtokens);
		
			// find the truncated tag
			SpannableStringBuilder repl = new SpannableStringBuilder(status);
			// Locates where the full tweet begins inside the status by its first 24 characters,
			// falling back to 0; a tweet shorter than 24 characters throws and ends in the catch.
			int find1 = repl.toString().indexOf(jobj.getString("tweet").substring(0, 24));
			if (find1 == -1) find1 = 0;
			String idWihoutTmiMe = id.substring(7);
			int find2 = repl.toString().indexOf("... " + idWihoutTmiMe);
			if (find2 != -1) {
				URLSpan[] foundURL = repl.getSpans(0, repl.length(), URLSpan.class);
				for (int i=0; i < foundURL.length; i++) {
					Matcher m = TMIME_PATTERN.matcher(foundURL[i].getURL());
					if (m.find()) {
						repl.removeSpan(foundURL[i]);
						break;
					}
				}
				repl.delete(find2, repl.length());
				// find2 - find1 is how much of the tweet is already visible; e.g. the tweet found
				// at 10 and "... " at 50 keeps characters 0-49 of the status and appends the tweet
				// from index 40.
				SpannableStringBuilder fullText = new SpannableStringBuilder(jobj.getString("tweet").substring(find2 - find1));
				TextFormatter.linkify(fullText);
				FilterHashtag.linkify(fullText);
				FilterTweeter.linkify(fullText);
				repl.append(fullText);
			}
			return StringUrlSpan.fromSpannable(repl);
		} catch (Exception e) {
			TouitContext.getLogger().e("Error getting tmi.me: " + id, e); 
		}

		return null;
	}


}
