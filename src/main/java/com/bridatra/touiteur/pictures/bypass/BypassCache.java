package com.bridatra.touiteur.pictures.bypass;

import com.bridatra.touiteur.pictures.cookies.CookiesEntry;
import com.bridatra.touiteur.pictures.cookies.PersistentCookiesManager;

/**
 * Hands the cookies of each media URL that needs them to the saved video cookies, where the
 * player reads them back for that URL.
 */
public class BypassCache {
	private static final BypassCache instance = new BypassCache();

	public static BypassCache getInstance() {
		return instance;
	}

	/** An entry without URL is not kept. */
	public void saveEntry(BypassEntry entry) {
		if (entry.url != null) {
			CookiesEntry saved = new CookiesEntry();
			saved.setUrl(entry.url);
			saved.setCookies(entry.cookies);
			PersistentCookiesManager.get().saveVideoCookies(saved);
		}
	}
}
