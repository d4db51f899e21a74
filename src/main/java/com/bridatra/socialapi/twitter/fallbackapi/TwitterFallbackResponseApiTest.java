/*
 * Tests for TwitterFallbackHTTP, which reads a status document from a set URL and turns its JSON
 * into TwitterFallbackInformation. The tests follow the class's own path: getDataUrl, then
 * getTwitterStatusUrlConnection, then getResponseCode or getResponseStringFormatted, with
 * formatFallbackInformations for parsing and getInformations for the whole fetch and parse.
 * Parsing is checked offline against two fixed JSON strings. Response codes can be checked offline
 * through TestingHttpConnection. The other connection tests open real HTTP connections, so they
 * depend on network access.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import android.test.AndroidTestCase;

import com.bridatra.touiteur.log.TouiteurLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class TwitterFallbackResponseApiTest extends AndroidTestCase {

	TwitterFallbackHTTP fallbackHttp;
	
	/**
	 * Status endpoint given to the shared instance in setUp and to the instance in
	 * testTwydroidInformations.
	 */
	String twydroidUrl = "http://api.status-service.example/twitterclient/v1/status/Twidroyd?platform=Android";
	String plumeUrl;
	/**
	 * An empty status with code 0 is the shape that checkInformation treats as inactive.
	 */
	String emptyStatusJson = "{\"status\":\"\",\"code\":0}";
	/**
	 * Code 1 with a message, the enabled flag as the string "true" and a URL.
	 * testParsingResponseTypeKO expects the flag to come back as boolean true.
	 */
	String errorStatusJson = "{\"status\":\"We are currently experiencing issues connecting with Twitter. Please try again later.\",\"code\":1,\"webViewEnabled\":\"true\",\"webViewUrl\":\"http://m.twitter.com\"}";
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		plumeUrl = "http://api.status-service.example/twitterclient/v1/status/Plume?platform=Android";
		fallbackHttp = new TwitterFallbackHTTP();
		// Only fallbackHttp gets this URL. Instances created inside tests keep whatever URL the
		// constructor sets.
		fallbackHttp.setDataUrl(twydroidUrl);
	}
	
	public void testClassNotNull() {
		TwitterFallbackHTTP fallback = new TwitterFallbackHTTP(); 
		assertNotNull(fallback);
	}
	
	public void testApplicationNotSingleton() {
		TwitterFallbackHTTP fallback = new TwitterFallbackHTTP();
		// assertNotSame compares references, so this passes only if each constructor call returns
		// a distinct object.
		assertNotSame(fallbackHttp, fallback);
	}
	
	public void testApiGetUrlConnection() {
		try {
			URL dataUrl = fallbackHttp.getDataUrl();
			// This checks only that a connection object is returned. An IOException from either
			// call fails the test.
			URLConnection connection = fallbackHttp.getTwitterStatusUrlConnection(dataUrl);
			assertNotNull(connection);
		} catch (IOException e) {
			fail("IOException");
		}
	}
	
	public void testPlumeConnectionResponse() {
		TwitterFallbackHTTP fallback = new TwitterFallbackHTTP();
		int responseCode = getPlumeResponseCode(fallback);
		assertEquals(200, responseCode);
	}
	
	/**
	 * Uses whatever URL the given instance holds: twydroidUrl when called with fallbackHttp, the
	 * constructor's default otherwise.
	 */
	private int getPlumeResponseCode(TwitterFallbackHTTP fallback) {
		int responseCode = 0;
		try {
			URL dataUrl = fallback.getDataUrl();
			// The cast needs an HTTP connection. Any other type would throw ClassCastException,
			// which this catch does not handle.
			HttpURLConnection connection = (HttpURLConnection) fallback.getTwitterStatusUrlConnection(dataUrl);
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			fail("IOException");
		}
		return responseCode;
	}
	
	/**
	 * An HttpURLConnection that never touches the network: connect and disconnect do nothing and
	 * getResponseCode always returns 200. This lets TwitterFallbackHTTP.getResponseCode be tested
	 * offline.
	 */
	public class TestingHttpConnection extends HttpURLConnection {

		protected TestingHttpConnection(URL url) {
			super(url);
		}

		@Override
		public void disconnect() {
			
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public void connect() throws IOException {
			
		}

		@Override
		public int getResponseCode() throws IOException {
			return 200;
		}
		
	}
	
	public void testUrlConnectionResponseCode() {
		// A null URL works here because none of the overridden methods reads it.
		TestingHttpConnection connection = new TestingHttpConnection(null);
		int responseCode = fallbackHttp.getResponseCode(connection);
		assertEquals(200, responseCode);
	}
	
	public void testTwydroidConnectionResponse() {
		int responseCode = getPlumeResponseCode(fallbackHttp);
		assertEquals(200, responseCode);
	}
	
	public void testStringReponse() {
		String responseString = null;
		try {
			URL dataUrl = fallbackHttp.getDataUrl();
			URLConnection connection = fallbackHttp.getTwitterStatusUrlConnection(dataUrl);
			// Reads the body and formats it. The test asserts only that the result is non-empty,
			// then logs it for inspection.
			responseString = fallbackHttp.getResponseStringFormatted(connection);
		} catch (IOException e) {
			fail();
			e.printStackTrace();
		}

		assertNotNull(responseString);
		assertTrue("Not enough text in response", responseString.length() > 0);
		TouiteurLog.d(TwitterFallbackResponseApiTest.class, "response : " + responseString);
	}
	
	public void testParsingResponseTypeOK() {
		// An empty status must give an empty message, not a null one.
		TwitterFallbackInformation informations = fallbackHttp.formatFallbackInformations(emptyStatusJson);
		assertNotNull(informations);
		assertNotNull(informations.getStatusMessage());
		assertTrue(informations.getStatusMessage().length() == 0);
	}
	
	public void testParsingResponseTypeKO() {
		TwitterFallbackInformation informations = fallbackHttp.formatFallbackInformations(errorStatusJson);
		assertNotNull(informations);
		
		// Both sides are lowercased, so the containment check ignores case.
		assertTrue(informations.getStatusMessage().toLowerCase()
				.contains("We are currently experiencing issues connecting with Twitter"
				.toLowerCase()));
		
		assertTrue(informations.getStatusMessage().length() > 2);
		assertTrue(informations.isWebViewEnabled());
		assertTrue(informations.getWebViewUrl().contains("http://m.twitter.com"));
	}
	
	public void testTwydroidInformations() {
		TwitterFallbackHTTP fallback = new TwitterFallbackHTTP();
		fallback.setDataUrl(twydroidUrl);
		try {
			// getInformations fetches and parses in one call. Any exception fails the test with
			// its message.
			TwitterFallbackInformation informations = fallback.getInformations();
			checkInformation(informations);
		} catch (IOException e) {
			fail("IOException" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			fail(e.getMessage());
			e.printStackTrace();
		}
	}
	
	private void checkInformation(TwitterFallbackInformation informations) {
		assertNotNull(informations);
		// A live response may be in either state, so the message length decides which checks
		// apply: empty means inactive, anything else means active.
		if (informations.getStatusMessage().length() == 0) {
			checkInactiveInformation(informations);
		} else {
			checkActiveInformation(informations);
		}
	}
	
	private void checkInactiveInformation(TwitterFallbackInformation informations) {
		// inactive
		assertNotNull(informations.getStatusMessage());
		assertFalse(informations.isWebViewEnabled());
		// Inactive information must carry an empty web view URL. A null one would throw here and
		// fail the test.
		assertTrue(informations.getWebViewUrl().length() == 0);
	}
	
	private void checkActiveInformation(TwitterFallbackInformation informations) {
		// active
    	assertNotNull(informations.getStatusMessage());
    	// The message and the URL must each be longer than two characters.
    	assertTrue(informations.getStatusMessage().length() > 2);
    	assertTrue(informations.isWebViewEnabled());
    	assertNotNull(informations.getWebViewUrl());
    	assertTrue(informations.getWebViewUrl().length() > 2);
	}
	
	public void testPlumeInformations() {
		// No setDataUrl call is made, so this exercises the URL the constructor sets.
		TwitterFallbackHTTP fallback = new TwitterFallbackHTTP();
		try {
			TwitterFallbackInformation informations = fallback.getInformations();
			checkInformation(informations);
		} catch (IOException e) {
			fail("IOException" + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			fail(e.getMessage());
			e.printStackTrace();
		}
	}
}
