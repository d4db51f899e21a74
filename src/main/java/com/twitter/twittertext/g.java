package com.twitter.twittertext;

/**
 * The weighted length of a tweet, as Twitter counts it (twitter-text's {@link TwitterTextParser}).
 */
public final class g {

	/** weighted length of the text */
	public final int a;

	/**
	 * The constructor is private, so instances come only from a(String).
	 */
	private g(int weightedLength) {
		this.a = weightedLength;
	}

	public static g a(String text) {
		// Only the weighted length is kept from the parse result.
		return new g(TwitterTextParser.parseTweet(text).weightedLength);
	}
}
