package com.garrotor.advert.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of the SDK's server requests with the SDK's user agent and timeouts.
 */
public final class HttpConnections {

	/**
	 * How a connection is opened.
	 */
	public static class Config {
		/**
		 * Timeouts are in milliseconds; 0 would mean waiting without limit.
		 */
		public int connectTimeoutMs = 30000;
		public int readTimeoutMs = 30000;
		public boolean useCaches = false;
		/**
		 * True for requests that send a body (POST).
		 */
		public boolean doOutput = false;
	}

	private HttpConnections() {
	}

	public static HttpURLConnection openConnection(String url, Config config) throws IOException {
		// A malformed URL throws here, and a URL of a non-HTTP scheme fails the cast.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(config.connectTimeoutMs);
		connection.setReadTimeout(config.readTimeoutMs);
		connection.setUseCaches(config.useCaches);
		connection.setDoInput(true);
		connection.setDoOutput(config.doOutput);
		String userAgent = Utils.getCurrentUserAgent();
		// With no http.agent property the header is left to the connection's default.
		if (userAgent.length() > 0) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}
}
