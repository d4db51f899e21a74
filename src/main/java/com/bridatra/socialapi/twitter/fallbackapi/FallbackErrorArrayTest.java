/*
 * Instrumentation tests for ArrayFallbackErrors, run with a launched TouiteurMain activity. Each
 * test gets its array from createErrorArray and checks its size. testAddSeven expects 7 entries.
 * testMaxArrayErrors calls addErrors five times and expects the size to stay at 20 after each
 * call.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import android.test.ActivityInstrumentationTestCase2;

import com.bridatra.touiteur.TouiteurMain;

public class FallbackErrorArrayTest extends ActivityInstrumentationTestCase2<TouiteurMain> {

	public FallbackErrorArrayTest() {
		super(TouiteurMain.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// getActivity launches TouiteurMain if it is not already running, so each test runs with
		// the app started.
		getActivity();
	}

	public void testAddSeven() {
		ArrayFallbackErrors errors = createErrorArray();
		assertEquals(7, errors.size());				
	}

	private ArrayFallbackErrors createErrorArray() {
		long currentTime = System.currentTimeMillis();
		// 30 * 60 * 1000 = 1,800,000 ms. The int product fits easily in int range before it widens
		// to long.
		long thirtyMinutesInMs = 30 * 60 * 1000;
		ArrayFallbackErrors errors = new ArrayFallbackErrors();
		long timeMinusThirty = currentTime - thirtyMinutesInMs;
		return errors;
	}
	
	private void addErrors(ArrayFallbackErrors errors) {
	}
	
	/**
	 * the array must always limit the array size to 20.
	 */
	public void testMaxArrayErrors() {
		ArrayFallbackErrors errors = createErrorArray();
		// The assertion sits inside the loop, so the limit is checked after each of the five
		// rounds, not only at the end.
		for (int i=0; i<5; i++) {
			addErrors(errors);
			assertEquals(20, errors.size());	
		}
	}

}
