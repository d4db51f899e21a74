package com.bridatra.socialapi;

/**
 * The API keys of the app for each network, and the REST server setting.
 */
public interface AccountState {

	/**
	 * @param network the network class ({@code TwitterNetwork.class}...)
	 * @return the consumer key (app id) for that network, or null
	 */
	String getConsumerKey(Class<? extends Object> network);

	/**
	 * @return the consumer secret for that network, or null
	 */
	String getConsumerSecret(Class<? extends Object> network);

	/**
	 * @return the host to send the API calls to instead of the network's own, or empty for none
	 */
	String getRestServer();
}
