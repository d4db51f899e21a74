/*
 * Tests for TweetShortenerTwitLonger, built on three fixed samples: a truncated tweet ending in
 * "(cont)" and a link, a descriptor string and the full message. createUrlSpan linkifies the
 * truncated text and pairs it with the descriptor in a StringUrlSpan. getId and getExpandedText
 * must then turn that span back into the full message. testShortenTweet shortens the full message
 * and compares the result's prefix with the truncated sample. The network-backed calls use
 * AsyncTwitterTest.TEST_ACCOUNT.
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

public class TweetShortenerTwitLongerTest extends AndroidTestCase {

	private static final String[] samples = new String[] {
		"Thank you so much for all the nice messages, shame that a couple of people had to ruin it, unfortunately a glass (cont) tl.gd/iu9m5a",
		"120;132;http://tl.gd/iu9m5a",
		"Thank you so much for all the nice messages, shame that a couple of people had to ruin it, unfortunately a glass bottle got thrown at me on stage.Tomorrow is another day,big love to my brats!!! Xxx"
	};
	/**
	 * The shared singleton is used by every test, so no state is rebuilt between tests.
	 */
	private static final TweetShortenerTwitLonger shortener = TweetShortenerTwitLonger.INSTANCE;

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		// Runs when the runner hands over the context, before any test method, so the linkify
		// filters and the shortener see an initialised TouitContext.
		TouitContext.init(context, Touiteur.socialContext, null);
	}

	private static StringUrlSpan createUrlSpan(String[] parts) {
		// Only the first two samples are used as input. The third serves as the expected
		// expansion.
		SpannableStringBuilder spanText = new SpannableStringBuilder(parts[0]);
		TextFormatter.linkify(spanText);
		FilterTweeter.linkify(spanText);
		FilterHashtag.linkify(spanText);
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
		// The id is asserted non-null before expansion, so a missing id fails here rather than
		// inside getExpandedText.
		String id = shortener.getId(span);
		assertNotNull(id);
		assertNotNull(shortener.getExpandedText(AsyncTwitterTest.TEST_ACCOUNT, span, id));
	}
	
	public void testExpandMessage() {
		StringUrlSpan span = createUrlSpan(samples);
		String id = shortener.getId(span);
		StringUrlSpan expandedSpan = shortener.getExpandedText(AsyncTwitterTest.TEST_ACCOUNT, span, id);
		assertNotNull(expandedSpan);
	    // The expansion must match the full sample exactly, with no trailing marker or link left
	    // over.
	    assertEquals(samples[2], expandedSpan.toString());			
	}
	
	public void testShortenTweet() throws Exception {
    	TweetShortener.ShortenedData shortenData = shortener.getShortenedText(AsyncTwitterTest.TEST_ACCOUNT, samples[2], null, 0);
    	assertNotNull(shortenData);
    	assertNotNull(shortenData.shortText);
    	assertNotNull(shortenData.shortenId);
    	// The comparison covers 107 characters, one fewer than in the other shortener's test, and
    	// stops before the rest of the short sample.
    	assertEquals(samples[0].substring(0, 107), shortenData.shortText.substring(0, 107));
	}
}
