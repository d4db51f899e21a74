package com.galdenix.twitter.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import co.tophe.HttpResponse;

/**
 * The answer given to a call refused locally because the rate limit of its endpoint is used up:
 * HTTP 429 "Too Many Requests", with no body; the network is never reached.
 */
public class RateLimitFakeHttpResponse implements HttpResponse {

	public static final int STATUS_TOO_MANY_REQUESTS = 429;

	@Override
	public int getResponseCode() {
		return STATUS_TOO_MANY_REQUESTS;
	}

	@Override
	public String getResponseMessage() {
		return "Too Many Requests";
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public String getHeaderField(String name) {
		return null;
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		// Headers and content type are empty or null, as no server answered.
		return Collections.emptyMap();
	}

	@Override
	public InputStream getContentStream() {
		// An empty stream rather than null, so callers read and close it as usual.
		return new ByteArrayInputStream(new byte[0]);
	}

	@Override
	public void disconnect() {
	}
}
