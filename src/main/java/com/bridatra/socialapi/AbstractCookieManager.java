package com.bridatra.socialapi;

import java.util.List;
import java.util.Map;

public interface AbstractCookieManager {

	/** set a header from stored cookies for the given url */
	void setCookieHeader(Map<String, String> headers, Account session, String url);

	/**
	 * Receives the response headers for the given url so their cookies can be stored for the
	 * session.
	 */
	void setCookieResponse(Account session, String url, Map<String, List<String>> headers, long date);

}
