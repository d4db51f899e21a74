package com.bridatra.socialapi;

/**
 * Callback from {@link TouitStreamService}
 */
public interface NewTouitListener {
	/**
	 * Called for each touit the stream delivers.
	 */
	public void onNewTouit(TimeStampedTouit tweet);

	public void onStreamException(Exception e);
}
