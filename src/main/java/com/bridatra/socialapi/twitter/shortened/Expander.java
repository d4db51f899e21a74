package com.bridatra.socialapi.twitter.shortened;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.StringUrlSpan;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public class Expander {

	public static StringUrlSpan getExpandedText(Account<TwitterNetwork> account, StringUrlSpan body) {
		// expanding shortened texts depends on the configuration
		if (SocialApi.instance.appSettings!=null && SocialApi.instance.appSettings.isAutoExpandEnabled()) {
			// TMI runs first and TwitLonger then works on its result. Each step hands back its
			// input unchanged when it finds no link or cannot expand, so the order only matters
			// when both links appear.
			body = getText(account, body, TweetShortenerTMI.INSTANCE);
			body = getText(account, body, TweetShortenerTwitLonger.INSTANCE);
			return body;
		} else
			return body;
	}

	/**
	 * Gives back the body untouched unless the shortener both finds an id and produces an expanded
	 * text.
	 */
	private static StringUrlSpan getText(Account<TwitterNetwork> account, StringUrlSpan body, TweetShortener shortener) {
		final String twitloId = shortener.getId(body);
		if (twitloId!=null) {
			StringUrlSpan expanded = shortener.getExpandedText(account, body, twitloId);
			if (expanded!=null) // null when the long text can't be had: the tweet keeps its own
				return expanded;
		}
		return body;
	}
}
