package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The length the composer counts against Twitter's limit (com.twitter.twittertext.g, called by TwitterConfig).
 */
public class TweetLengthTest {

	@Test
	public void aLinkCountsAsAShortenedLink() {
		String longLink = "https://example.com/a/very/long/path/that/goes/on/and/on/and/on";
		// 5 counts for "Look " and 23 for the link, however long the link is.
		assertEquals(5 + 23, com.twitter.twittertext.g.a("Look " + longLink).a);
	}
}
