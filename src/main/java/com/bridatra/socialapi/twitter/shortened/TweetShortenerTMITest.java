/*
 * Tests for TweetShortenerTMI, built on three fixed samples: a short tweet ending in a link, a
 * descriptor string and the full text. createUrlSpan linkifies the short text and wraps it with
 * the descriptor in a StringUrlSpan. getId pulls an id from that span, and getExpandedText uses it
 * to rebuild the text, which must equal the third sample. testShortenTweet goes the other way: it
 * shortens the full text and compares a prefix with the first sample. Expansion and shortening go
 * through AsyncTwitterTest.TEST_ACCOUNT.
 */
package com.bridatra.socialapi.twitter.shortened;

import android.content.Context;
import android.test.AndroidTestCase;
import android.text.SpannableStringBuilder;

import com.bridatra.TextFormatter;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.TouitContext;
import com.bridatra.socialapi.twitter.FilterHashtag;
import com.bridatra.socialapi.twitter.FilterTweeter;
import com.bridatra.touiteur.Touiteur;
import com.galdenix.twitter.AsyncTwitterTest;

public class TweetShortenerTMITest extends AndroidTestCase {

	private static final String[] samples = new String[] {
		"“@EduMedContinua LANCET Porque ignorancia=miedo chequen portal con articulos e informacion sobre #Ebola ... tmi.me/1eGEL9",
		"108;121;http://tmi.me/1eGEL9",
		"“@EduMedContinua LANCET Porque ignorancia=miedo chequen portal con articulos e informacion sobre #Ebola #Gratis @MediCasos http://twitter.com/EduMedContinua/status/503238602768527360/photo/1http://twitter.com/EduMedContinua/status/503238602768527360/photo/1http://twitter.com/EduMedContinua/status/503238602768527360/photo/1http://twitter.com/EduMedContinua/status/503238602768527360/photo/1”"
	};
	/**
	 * Every test uses this one shared instance rather than building its own shortener.
	 */
	private static final TweetShortenerTMI shortener = TweetShortenerTMI.INSTANCE;

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		// The test runner sets the context before any test method runs, so TouitContext is set up
		// ahead of every linkify and shortener call.
		TouitContext.init(context, Touiteur.socialContext, null);
	}

	private static StringUrlSpan createUrlSpan(String[] parts) {
		// Only parts[0] and parts[1] are read. The third sample is the expected expansion, not
		// input.
		SpannableStringBuilder spanText = new SpannableStringBuilder(parts[0]);
		TextFormatter.linkify(spanText);
		FilterTweeter.linkify(spanText);
		FilterHashtag.linkify(spanText);
		// The three linkify passes each edit spanText in place before the descriptor string is
		// attached.
		return new StringUrlSpan(spanText, parts[1]);
	}

	public void testSpanNotNull() {
		assertNotNull(createUrlSpan(samples));
	}
	
	public void testIdNotNull() {
		StringUrlSpan span = createUrlSpan(samples);
		assertNotNull(shortener.getId(span));
	}
	
	public void testTextNotNull() {
		StringUrlSpan span = createUrlSpan(samples);
		String id = shortener.getId(span);
		assertNotNull(id);
		assertNotNull(shortener.getExpandedText(AsyncTwitterTest.TEST_ACCOUNT, span, id));
	}
	
	public void testExpandMessage() {
		StringUrlSpan span = createUrlSpan(samples);
		String id = shortener.getId(span);
		StringUrlSpan expandedSpan = shortener.getExpandedText(AsyncTwitterTest.TEST_ACCOUNT, span, id);
		assertNotNull(expandedSpan);
	    // The expanded span is compared as plain text, so spans added during expansion do not
	    // affect the check.
	    assertEquals(samples[2], expandedSpan.toString());			
	}
	
	public void testShortenTweet() throws Exception {
    	TweetShortener.ShortenedData shortenData = shortener.getShortenedText(AsyncTwitterTest.TEST_ACCOUNT, samples[2], null, 0);
    	assertNotNull(shortenData);
    	assertNotNull(shortenData.shortText);
    	assertNotNull(shortenData.shortenId);
    	// Only the first 108 characters are compared, so any text after that prefix in the
    	// shortened result is not checked.
    	assertEquals(samples[0].substring(0, 108), shortenData.shortText.substring(0, 108));		
	}
}
