/*
 * Checks that a long link weighs a fixed 23 in a tweet's weighted length, so "Look " plus any link
 * weighs 5 + 23 = 28.
 */
package com.bridatra.socialapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.twitter.twittertext.TwitterTextParser;

/**
 * The length the composer counts against Twitter's limit (TwitterTextParser.parseTweet, called by TwitterConfig).
 */
public class TweetLengthTest {

	@Test
	public void aLinkCountsAsAShortenedLink() {
		String longLink = "https://example.com/a/very/long/path/that/goes/on/and/on/and/on";
		assertEquals(5 + 23, TwitterTextParser.parseTweet("Look " + longLink).weightedLength);
	}
}
