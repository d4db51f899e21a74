package com.bridatra.socialapi.stream.twitter;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.twitter.TwitterNetwork;

import java.util.Locale;

/**
 * A keyword tracked by the filter stream of an account, and the handler given the streamed
 * touits whose text holds it.
 */
public class FilterKeyword {

	private final String keyword;
	private final StreamTouitHandler<TwitterNetwork> handler;

	public FilterKeyword(String keyword, StreamTouitHandler<TwitterNetwork> handler) {
		if (keyword == null) throw new IllegalArgumentException();
		this.keyword = keyword;
		this.handler = handler;
	}

	public String getKeyword() {
		return keyword;
	}

	/**
	 * Hands the touit to the handler if its text holds the keyword, case ignored.
	 */
	public void handleTouit(TimeStampedTouit<TwitterNetwork> touit) {
		final Locale locale = SocialApi.getContext().getResources().getConfiguration().locale;
		if (touit.getText().toLowerCase(locale).contains(keyword.toLowerCase(locale)))
			handler.offerTouit(touit);
	}

	@Override
	public String toString() {
		return "Keyword:" + keyword + ":" + handler;
	}
}
