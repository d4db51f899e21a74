/*
 * Runs one prepared HTTP connection and reports the outcome to a handler: success for 2xx codes
 * with content, an invalid request for other codes with content, a bad response for 204 and 205,
 * and a cancel for any exception thrown while requesting. Afterwards the connection's input stream
 * is closed and the connection is disconnected, whatever happened.
 */
package com.garrotor.advert.internal;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpRequestHelper {

	private final HttpRequestHandler handler;
	private final HttpURLConnection connection;

	public HttpRequestHelper(HttpRequestHandler handler, HttpURLConnection connection) {
		this.handler = handler;
		this.connection = connection;
	}

	protected boolean hasResponseContent(int responseCode) {
		// 204 No Content and 205 Reset Content carry no body, so they are reported separately.
		return (responseCode != HttpURLConnection.HTTP_NO_CONTENT) && (responseCode != HttpURLConnection.HTTP_RESET);
	}

	public void doRequest() throws IOException {
		try {
			Logger.logDebug("Requesting: " + connection.getURL().toString());

			int responseCode = connection.getResponseCode();
			if (hasResponseContent(responseCode)) {
				// Example: 200 and 299 succeed, while 199, 302 and 404 are reported as invalid.
				if ((responseCode < 200) || (300 <= responseCode)) {
					handler.onInvalidRequest(connection, new Exception("invalid request"));
					Logger.logDebug("Ad request failed with status " + responseCode);
				} else {
					handler.onResponseSuccessful(connection);
					Logger.logDebug("Got response " + responseCode);
				}
			} else {
				Logger.logDebug("Got response " + responseCode + ", no content response");
				handler.onBadResponse(connection, new Exception("bad response"));
			}
		} catch (InterruptedIOException ex) {
			handler.onCanceled(ex);
		} catch (Exception ex) {
			Logger.logDebug("Ad request failed through proxy");
			handler.onCanceled(ex);
		} finally {
			if(connection != null) {
				try {
					if (connection.getInputStream() != null) {
						connection.getInputStream().close();
					}
					connection.disconnect();
				} catch (IOException ex) {
					Logger.logDebug("Failed to consume content", ex);
				}
			}
		}
	}

	public interface HttpRequestHandler {
		void onBadResponse(URLConnection connection, Exception ex);

		void onInvalidRequest(URLConnection connection, Exception ex);

		void onResponseSuccessful(URLConnection connection);

		void onCanceled(Exception ex);
	}
}
