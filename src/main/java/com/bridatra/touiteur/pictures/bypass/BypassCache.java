package com.bridatra.touiteur.pictures.bypass;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the cookies of each media URL that needs them, for the process lifetime.
 */
public class BypassCache {
	private static final BypassCache instance = new BypassCache();

	/**
	 * Saves from any thread need no lock. A new entry for the same URL replaces the old one.
	 */
	private final ConcurrentHashMap<String, BypassEntry> entries = new ConcurrentHashMap<>();

	public static BypassCache getInstance() {
		return instance;
	}

	/** An entry without URL is not kept. */
	public void saveEntry(BypassEntry entry) {
		if (entry.url != null)
			entries.put(entry.url, entry);
	}
}
