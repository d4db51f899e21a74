/*
 * Performs one blocking HTTP GET for a fixed URL and reports the outcome to a URLRequestHandler:
 * bad status or empty body, invalid request on network or other errors, or the body text and
 * content type on success. cancel may come from another thread; the volatile flag stops the read
 * loop, and the stored connection is disconnected in finally after each request.
 */
package com.garrotor.advert.internal;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class URLRequestHelper {
	private static final String LOG_TAG = URLRequestHelper.class.getSimpleName();
	
	private final URLRequestHandler handler;
	private final URL url;
	/**
	 * Kept so that cancel and logErrorStream can reach the open connection; it is set after
	 * openConnection and cleared by disconnectConnection.
	 */
	private volatile HttpURLConnection connection = null;
	private volatile boolean cancelled = false;

	
	public URLRequestHelper(URLRequestHandler handler, URL url) {
		this.handler = handler;
		this.url = url;
	}
	
	public void cancel() {
		cancelled = true;
		disconnectConnection();
		handler.onCanceled(new Exception("Cancelled"));
	}
	
	private void disconnectConnection() {
		if (connection != null) {
			try {
				connection.disconnect();
				connection = null;
			} catch (Exception e) {}
		}
	}

	private void disableKeepAliveOnOldApi() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public void doRequest() {
		try {
			//Disable keep alive on API < 8
			disableKeepAliveOnOldApi();

			//Opening connection to the server
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			connection = conn;

			conn.setRequestMethod("GET");

			conn.setRequestProperty("User-Agent", Utils.getCurrentUserAgent());
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setUseCaches(true);

			int responseCode = conn.getResponseCode();
			// Accepts 200 through 300 inclusive, so 300 passes while 301 or 404 go to
			// onBadResponse.
			if (responseCode < 200 || responseCode > 300) {
				handler.onBadResponse(new Exception("Bad response: " + responseCode));
				return;
			}

			// getContentLength returns -1 when the length is unknown, so only an explicit zero
			// length is rejected here.
			if (conn.getContentLength() == 0) {
				handler.onBadResponse(new Exception("Empty response"));
				return;
			}

			if (!url.getHost().equals(conn.getURL().getHost()))
				Logger.logWarning(LOG_TAG, "URLConnectionRedirect");

			StringBuilder builder = new StringBuilder();

			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			try {
				// Checking cancelled before each line lets cancel end the loop early, and the text
				// read so far is still passed to onResponseSuccessful.
				while (!cancelled && (line = rd.readLine()) != null) {
					builder.append(line).append("\n");
				}
				rd.close();
			} catch (IOException e1) {
				// An IOException after cancel, such as one caused by the disconnect, is swallowed;
				// otherwise it reaches the outer catch and onInvalidRequest.
				if (!cancelled) throw e1;
			}

			Logger.logDebug(LOG_TAG, "Response OK: " + responseCode);
			Logger.logDebug(LOG_TAG, "Content type: " + conn.getContentType());
			
			handler.onResponseSuccessful(builder.toString(), conn.getContentType());
		} catch (UnknownHostException e) {
			handler.onInvalidRequest(e);
		} catch (SocketTimeoutException e) {
			handler.onInvalidRequest(e);
		} catch (Exception e) {
			// Must run before finally disconnects and nulls connection, because it reads the error
			// stream from the stored connection.
			logErrorStream();
			handler.onInvalidRequest(e);
		} finally {
			disconnectConnection();
		}
	}

	private void logErrorStream() {
		if (Logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			if (connection != null && connection.getErrorStream() != null) {
				try {
					InputStream inputStream = connection.getErrorStream();
					BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
					String line;
					while ((line = rd.readLine()) != null) {
						builder.append(line).append("\n");
					}
					Logger.logDebug("HttpURLServerException: " + builder.toString());
					
					rd.close();
				} catch (Exception e1) {
				}
			}
		}
	}
	
	public String getURL() {
		return url.toString();
	}
	
	public static interface URLRequestHandler {
		public void onBadResponse(Exception e);
		public void onInvalidRequest(Exception e);
		public void onCanceled(Exception e);
		public void onResponseSuccessful(String response, String contentType);
	}

}
