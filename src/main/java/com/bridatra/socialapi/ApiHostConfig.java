package com.bridatra.socialapi;

/**
 * The host the API calls go to instead of the network's own, when one is set.
 */
public final class ApiHostConfig {

	private final String host;

	public ApiHostConfig(String host) {
		// The host is kept exactly as given, with no check and no trimming.
		this.host = host;
	}

	/**
	 * @return the host name, or a URL holding it; null or empty for the network's own host
	 */
	public String getHost() {
		return host;
	}
}
