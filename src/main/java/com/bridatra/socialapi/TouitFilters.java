package com.bridatra.socialapi;

/**
 * The filters (mutes) the host app applies to the touits it receives.
 */
public final class TouitFilters {

	/**
	 * A filter of the touits shown, see {@link SocialApi.TouitFilter#accept(TimeStampedTouit)}.
	 */
	public interface Filter extends SocialApi.TouitFilter {
	}

	private TouitFilters() {
	}
}
