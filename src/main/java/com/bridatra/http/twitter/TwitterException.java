/*
 * Exception for a failed Twitter call, built either from the error the server returned or from a
 * local message with an optional cause and HTTP status. A status given at construction overrides
 * the one ServerException reports, unless it is -1, and isGone reads the resulting status to
 * detect HTTP 410.
 */
package com.bridatra.http.twitter;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.tophe.ImmutableHttpRequest;
import co.tophe.ServerException;

/**
 * Error of a Twitter request: the error answered by the server, or a local failure with its
 * message, cause and HTTP status.
 */
public class TwitterException extends ServerException {

	private final TwitterError twitterError;
	private final int statusCode;

	/**
	 * The server answered with an error.
	 */
	public TwitterException(ImmutableHttpRequest request, TwitterError twitterError) {
		super(request, twitterError);
		this.twitterError = twitterError;
		// -1 is the marker that makes getStatusCode defer to the server response.
		this.statusCode = -1;
		// the answer as the readers of a failed request take it: a Volley error with its status and headers
		if (getHttpResponse() != null) {
			List<Header> headers = new ArrayList<Header>();
			// Fields with a null name are skipped, and a field with several values, such as two
			// Set-Cookie lines, becomes two Header entries.
			for (Map.Entry<String, List<String>> field : getHttpResponse().getHeaderFields().entrySet())
				if (field.getKey() != null)
					for (String value : field.getValue())
						headers.add(new Header(field.getKey(), value));
			// The Volley error carries only the status and headers: an empty body, notModified
			// false and a network time of 0.
			initCause(new ServerError(new NetworkResponse(getStatusCode(), new byte[0], false, 0, headers)));
		}
	}

	public TwitterException(String message) {
		this(message, null, -1);
	}

	public TwitterException(String message, Exception cause) {
		this(message, cause, -1);
	}

	/**
	 * @param statusCode the HTTP status of the failure, -1 when unknown
	 */
	public TwitterException(String message, Exception cause, int statusCode) {
		super(null, message);
		// Throwable.initCause may be called only once, so it is not called when there is no cause.
		if (cause != null)
			initCause(cause);
		this.twitterError = null;
		this.statusCode = statusCode;
	}

	/**
	 * @return the error given by the server, {@code null} for a local failure
	 */
	public TwitterError getTwitterError() {
		return twitterError;
	}

	@Override
	public int getStatusCode() {
		// Example: new TwitterException("x", null, 410) returns 410 here and isGone() is true,
		// while the message-only constructors pass -1 and fall through to ServerException.
		if (statusCode != -1)
			return statusCode;
		return super.getStatusCode();
	}

	/**
	 * @return whether the endpoint answered HTTP 410 Gone, the status of an API that was shut down
	 */
	public boolean isGone() {
		return getStatusCode() == HttpURLConnection.HTTP_GONE;
	}
}
