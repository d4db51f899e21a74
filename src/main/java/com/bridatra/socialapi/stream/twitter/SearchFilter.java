/*
 * Describes one search on a touit handler: its text lowercased in the device locale, whether
 * retweets pass, and the handler that receives matches. Two filters are equal when they share the
 * same handler instance and the same text, ignoring case.
 */
package com.bridatra.socialapi.stream.twitter;

import com.bridatra.socialapi.SocialApi;
import com.bridatra.socialapi.stream.StreamTouitHandler;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public final class SearchFilter {

	final StreamTouitHandler<TwitterNetwork> stream;
	final String text;
	final boolean retweets;

	SearchFilter(StreamTouitHandler<TwitterNetwork> touitListener, String text, boolean retweets) {
		if (text==null) throw new IllegalArgumentException();
		this.stream = touitListener;
		// Lowercasing here lets AccountFiltersStream match with contains against tweet text
		// lowercased in the same locale.
		this.text = text.toLowerCase(SocialApi.getContext().getResources().getConfiguration().locale);
		this.retweets = retweets;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SearchFilter)) return false;
		SearchFilter f = (SearchFilter) o;
		// The handler is compared by identity, not equals.
		return this.stream == f.stream && this.text.equalsIgnoreCase(f.text);
	}

	@Override
	public final int hashCode() {
		return this.stream.hashCode() * 31 + this.text.hashCode();
	}

	@Override
	public final String toString() {
		return "Search:"+this.text+":retw:"+this.retweets+":"+this.stream;
	}

}
