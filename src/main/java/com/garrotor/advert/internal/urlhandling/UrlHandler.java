package com.garrotor.advert.internal.urlhandling;

import java.util.ArrayList;
import java.util.List;

/**
 * Will handle a URL by iterating over a list of URL openers trying to find one which can handle it.
 */
public class UrlHandler {
	/**
	 * Openers are tried in the order they were added, so a catch-all opener must be added last.
	 */
	private final List<UrlOpener> openers = new ArrayList<UrlOpener>();

	public void addUrlOpener(UrlOpener o) {
		openers.add(o);
	}
	
	public boolean handleUrl(String url) {
		for (UrlOpener opener : openers) {
			// The first opener that returns true wins and the rest are skipped.
			if (opener.openUrl(url)) {
				return true;
			}
		}
		// False when the list is empty or no opener claimed the URL.
		return false;
	}
}
