/*
 * Pairs a network exception with the time it was recorded, ordered by that time so a priority
 * queue yields the oldest first.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import co.tophe.TopheException;

public class FallbackError implements Comparable<FallbackError> {
	protected final TopheException exception;
	protected final long timestamp;
	
	public FallbackError(final TopheException exception) {
		this(exception, System.currentTimeMillis());
	}
	
	public FallbackError(final TopheException exception, final long timestamp) {
		this.exception = exception;
		this.timestamp = timestamp;
	}

	@Override
	public int compareTo(FallbackError other) {
		// Compares by the sign of the long difference instead of casting it to int, which could
		// flip its sign.
		final long diff = this.timestamp - other.timestamp;
		if (diff==0) return 0;
		else if (diff<0) return -1;
		else return 1;
	}
}
