package com.bridatra.socialapi.stream.twitter;

public interface ConnectionStatusListener {

	/**
	 * Reports a connection state as an icon resource and whether to tint it with the user colour.
	 */
	void onStatus(int iconResId, boolean userColorFilter);

}
