package com.bridatra.socialapi;

/**
 * The filters (mutes) the host app applies to the touits it receives.
 */
public final class TouitFilters {

	public interface Filter {
		/**
		 * @return true if the touit can be shown, false if a filter hides it
		 */
		boolean accept(TimeStampedTouit t);
	}

	private TouitFilters() {
	}
}
