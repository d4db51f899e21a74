package com.bridatra.socialapi;

/**
 * A paging that can ask only for the items newer than a given one.
 *
 * @param <I> the type of the id of the items
 */
public interface NewerPaging<I> {
	/**
	 * @return the id of the newest item already known, the page asks for the ones after it; null for none
	 */
	I getSinceId();
}
