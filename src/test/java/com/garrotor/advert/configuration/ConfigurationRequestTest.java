/*
 * Requests the ad configuration from a LocalAdServer, waits for its callback on the main looper
 * and reads what ConfigurationRequest stored. The request helper wraps the asynchronous call so a
 * test reads one ConfigurationResult per call. A second request with the same answer reports no
 * change.
 */
package com.garrotor.advert.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garrotor.adserver.LocalAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationRequestTest {

	private LocalAdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new LocalAdServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Collects callback results in a list and polls up to 200 times, draining the main looper and
	 * sleeping 25 ms each round. Exactly one result must arrive, so a missing or doubled callback
	 * fails here.
	 */
	private ConfigurationResult request(ConfigurationRequest request) throws InterruptedException {
		final List<ConfigurationResult> results = new ArrayList<>();
		request.requestConfiguration(app, new ConfigurationRequest.ConfigurationCallback() {
			@Override
			public void onConfigurationRequestFinished(ConfigurationResult result) {
				results.add(result);
			}
		}, 0);
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void theFetchedConfigurationIsStoredAndRead() throws Exception {
		ConfigurationRequest request = new ConfigurationRequest("touiteur", server.configurationUrl());
		// Nothing is stored before the first request, so the values read below come from this
		// fetch.
		assertFalse(ConfigurationRequest.haveStoredConfiguration(app));

		assertEquals(ConfigurationResult.CONFIGURATION_SUCCESS, request(request).getCode());
		// The keyword given to the constructor is sent as the partnerKeyword parameter.
		assertTrue(server.configRequests().get(0).contains("partnerKeyword=touiteur"));
		Configuration stored = request.getStoredConfiguration(app);
		// The stored Configuration keeps separate flags per section. The two viewability flags
		// differ, and the wake lock flag is on for refresh but off for device.
		assertTrue(stored.getViewabilityConfig().isMoat());
		assertFalse(stored.getViewabilityConfig().isIas());
		assertTrue(stored.getRefreshConfig().isWakeLock());
		assertFalse(stored.getDeviceConfig().isWakeLock());

		// The same configuration again changes nothing.
		assertEquals(ConfigurationResult.CONFIGURATION_NO_CHANGE, request(request).getCode());
	}
}
