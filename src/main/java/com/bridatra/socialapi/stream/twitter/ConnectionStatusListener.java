package com.bridatra.socialapi.stream.twitter;

public interface ConnectionStatusListener {

	/**
	 * Reports that a loading task of a type (1 tweets, 2 mentions, 3 direct messages) starts or ends.
	 */
	void onStatus(int loadingType, boolean loading);

}
