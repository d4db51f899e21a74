package com.bridatra.touiteur;

import android.widget.TextView;

/**
 * Defines an object allowing to set or remove a counter from a TextView
 */
public interface CounterTextUpdater {
	/**
	 * Update the TextView using the current status
	 * @param textView to be updated
	 * @param connected true if the count is shown
	 * @param newCount new unread count to display
	 * @param streamStatus current Status of stream of touits
	 */
	void updateCounter(TextView textView, boolean connected, int newCount, StreamStatus streamStatus);

}
