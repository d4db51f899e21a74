/*
 * Instrumentation tests for GoogleShortener that make real shorten requests, one for a valid URL
 * and one for a malformed one.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.content.Context;
import android.test.AndroidTestCase;
import android.test.suitebuilder.annotation.MediumTest;

import co.tophe.ServerException;

import java.util.concurrent.Callable;

public class GoogleShortenerTest extends AndroidTestCase {
	private GoogleShortener shortener;

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		// The shortener gets an Activity only when the test context is one; otherwise it gets
		// null.
		this.shortener = new GoogleShortener(context instanceof Activity?(Activity)context:null);
	}

	public void testShorten() throws Exception {
		Callable<String> request = shortener.getShortenRequest("http://www.shortener-test.example/");
		String shortenUrl = request.call();
		assertNotNull(shortenUrl);
		assertEquals("http://goo.gl/", shortenUrl.substring(0, 14));
	}

	@MediumTest
	public void testBadShorten() throws Exception {
		Callable<String> request = shortener.getShortenRequest("htt://");
		try {
			String shortenUrl = request.call();
			fail("this URL is not valid");
		} catch (ServerException e) {
			assertNotNull(e.getServerError());
			// Drives the error path with a real ServerException.
			shortener.onShortenError(request, e, getContext());
		}
	}

}
