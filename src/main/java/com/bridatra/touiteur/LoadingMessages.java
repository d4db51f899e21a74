package com.bridatra.touiteur;

import java.util.ArrayList;

/**
 * The messages of the loads running now, in the order they started; the newest one is the one to show.
 */
public final class LoadingMessages {

	public static final LoadingMessages instance = new LoadingMessages();

	/**
	 * Duplicates are kept: two loads with the same message each add one entry, and each remove
	 * takes back only one.
	 */
	private final ArrayList<String> messages = new ArrayList<>();

	private LoadingMessages() {
	}

	/**
	 * A load started; null messages are ignored.
	 */
	public synchronized void add(String message) {
		if (message != null)
			messages.add(message);
	}

	/**
	 * A load finished; removes one occurrence of its message.
	 */
	public synchronized void remove(String message) {
		if (message != null)
			messages.remove(message);
	}
}
