/*
 * Checks StringUrlSpan.decodeEntities on spanned tweet text. Entities are decoded, spans move with
 * the text they cover, and an unknown entity is left untouched.
 */
package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TweetTextTest {

	/** A tweet text as Twitter sends it: HTML entities escaped, a link span set on the raw text. */
	@Test
	public void entitiesAreDecodedAndTheLinkSpanFollows() {
		SpannableStringBuilder text = new SpannableStringBuilder("Tom &amp; Jerry &lt;3 https://t.co/abc");
		// In the raw text, "Tom &amp; Jerry &lt;3 " is 22 characters, so 22 to 38 covers exactly
		// the 16-character link.
		text.setSpan(new URLSpan("https://t.co/abc"), 22, 38, 0);

		StringUrlSpan decoded = StringUrlSpan.fromSpannable(StringUrlSpan.decodeEntities(text));

		assertEquals("Tom & Jerry <3 https://t.co/abc", decoded.toString());
		URLSpan[] spans = decoded.getSpans(0, decoded.length(), URLSpan.class);
		assertEquals(1, spans.length);
		// Decoding shortens "&amp;" by 4 and "&lt;" by 3 characters, all before the link, so its
		// start moves from 22 to 22 - 7 = 15.
		assertEquals(15, decoded.getSpanStart(spans[0]));
		assertEquals("https://t.co/abc", decoded.subSequence(decoded.getSpanStart(spans[0]), decoded.getSpanEnd(spans[0])).toString());
	}

	@Test
	public void anUnknownEntityStaysAsItIs() {
		SpannableStringBuilder text = new SpannableStringBuilder("a &bogus; b &amp; c");
		// Only the known entity is replaced; "&bogus;" keeps every character.
		assertEquals("a &bogus; b & c", StringUrlSpan.decodeEntities(text).toString());
	}
}
