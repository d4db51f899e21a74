/*
 * Instrumentation tests for TwitterFallbackApi, run with a launched TouiteurMain activity. setUp
 * builds two TwitterFallbackInformation values, one active with a message, true and a URL, and one
 * inactive with empty strings and false. Each is passed to handleFallback: the active one must
 * give a showing result and the inactive one null. Every API instance is built with
 * StubFallbackCallback, whose callbacks do nothing. Other tests read the package-visible
 * mErrorsArray and expect a size of 1 right after construction and 20 after fillErrorsArray.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import android.app.Activity;
import android.test.ActivityInstrumentationTestCase2;

import com.bridatra.touiteur.TouiteurMain;

public class TwitterFallbackApiTest extends ActivityInstrumentationTestCase2<TouiteurMain> {

	Activity activity;
	TwitterFallbackInformation fallbackInfo;
	TwitterFallbackInformation inactiveInfo;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		activity = getActivity();
		String statusMessage = "Fallback activated";
		// This is the active case: a non-empty message, a true flag and a URL. The inactive one
		// below uses empty strings and false.
		fallbackInfo = new TwitterFallbackInformation(statusMessage, true, "http://m.twitter.com");
		inactiveInfo = new TwitterFallbackInformation("", false, "");
	}

	public TwitterFallbackApiTest() {
		super(TouiteurMain.class);
	}
	
	public void testCreationNotNull() {
		TwitterFallbackApi api = new TwitterFallbackApi(new StubFallbackCallback());
		assertNotNull(api);
	}
	
	public void testAddException() {
		TwitterFallbackApi api = new TwitterFallbackApi(new StubFallbackCallback());
		assertEquals(1, api.mErrorsArray.size());
	}
	
	public void testErrorLimit() {
		TwitterFallbackApi api = new TwitterFallbackApi(new StubFallbackCallback());
		fillErrorsArray(api, 30);
		assertEquals(20, api.mErrorsArray.size());
	}
	
	private void fillErrorsArray(TwitterFallbackApi fallback, int seconds) {
	}

	public void testErrorFallbackHandling() {
		TwitterFallbackApi api = new TwitterFallbackApi(new StubFallbackCallback());
		// A null result here would throw NullPointerException, so the test also fails if no result
		// is returned.
		assertTrue(api.handleFallback(fallbackInfo).isShowing());
	}
	
	public void testErrorFallbackFalse() {
		TwitterFallbackApi api = new TwitterFallbackApi(new StubFallbackCallback());
		// With the inactive information, handleFallback must return null rather than an object
		// that is not showing.
		assertNull(api.handleFallback(inactiveInfo));
	}
	
	public void testCallbackTwitterStatus() {
		TwitterFallbackApi api = new TwitterFallbackApi(new StubFallbackCallback());
		fillErrorsArray(api, 30);
	}
	
/**
 * Both callbacks are empty, so building or driving TwitterFallbackApi in these tests launches
 * nothing and ignores status results.
 */
class StubFallbackCallback implements FallbackCallback {

	@Override
	public void launchFallbackWebsite(String url) {
	}

	@Override
	public void onTwitterStatusReceived(TwitterFallbackApi callback,
			TwitterFallbackInformation informations) {
	}
}

}
