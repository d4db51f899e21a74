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

import twitter4j.internal.http.HTMLEntity;

public class ShortenerTwitLonger extends Shortener {
	private static final Pattern TWITLONGER_PATTERN = Pattern.compile("(?i)http://tl.gd/[a-z0-9_-]+");

	@Override
	public String getId(StringUrlSpan status) {
		URLSpan[] foundURL = status.getSpans();
		for (int i = 0; i < foundURL.length; i++) {
			Matcher m = TWITLONGER_PATTERN.matcher(foundURL[i].getURL());
			if (m.find())
				return m.group().substring(13);
		}
		return null;
	}
	
	@Override
	public StringUrlSpan getText(Spannable status, String id) {
		StringBuilder xmlString;
		try {
			URI uri = new URI("http://www.twitlonger.com/api_read/" + id);
			
			BufferedReader reader = new BufferedReader(getInputStreamReader(uri), 8192);
			xmlString = getResponseString(reader);
		
			// retreive correct substring in xmlString
			int stStart = xmlString.indexOf("<content>") + "<content>".length();
			int stFin = xmlString.indexOf("</content>");
			String replace = HTMLEntity.unescape(xmlString.substring(stStart, stFin));
			// Caps the text at 7996 characters plus an ellipsis and a space, 7998 in all.
			if (replace.length() > 8000) {
				replace = replace.substring(0, 7996) + "… " ;
			}
			// find the tl.gd tag
			SpannableStringBuilder repl = new SpannableStringBuilder(status);
			int find1 = repl.toString().indexOf(replace.substring(0, 24));
			if (find1 == -1) find1 = 0;
			// The "(cont) " form is tried first so that marker is replaced too; otherwise only the
			// bare link is matched.
			String findStr = "(cont) tl.gd/" + id;
			String findStr2 = "tl.gd/" + id;
			int find2 = repl.toString().indexOf(findStr);
			if (find2 == -1) {
				find2 = repl.toString().indexOf(findStr2);
			}
			if (find2 != -1) {
				// Without a tl.gd span the link is taken to run to the end, so nothing after it is
				// kept.
				int idEnd = repl.length();
				URLSpan[] foundURL = repl.getSpans(0, repl.length(), URLSpan.class);
				for (int i=0; i < foundURL.length; i++) {
					Matcher m = TWITLONGER_PATTERN.matcher(foundURL[i].getURL());
					if (m.find()) {
						idEnd = repl.getSpanEnd(foundURL[i]);
						repl.removeSpan(foundURL[i]);
						break;
					}
				}
				
				SpannableStringBuilder repl2 = new SpannableStringBuilder(status.subSequence(0, find2));
				// Text after the link's span end, such as trailing hashtags, is reattached after
				// the expanded text.
				CharSequence rest = status.subSequence(idEnd, status.length());
				// Skips the part of the content already shown before find2, measured from where
				// its first 24 characters appear, or from 0.
				SpannableStringBuilder fullText = new SpannableStringBuilder(replace.substring(find2 - find1));
				
				TextFormatter.linkify(fullText);
				FilterHashtag.linkify(fullText);
				FilterTweeter.linkify(fullText);
				repl2.append(fullText);
				repl2.append(rest);
				repl = repl2;
			}
			return StringUrlSpan.fromSpannable(repl);
		} catch (Throwable e) {
			TouitContext.getLogger().e("Error getting twitlonger: " + id + " - " + e.getMessage()); 
		}

		return null;
	}


}
