/*
 * Checks that attribution events that fail to send are kept in EventStore and sent by a later
 * EventDispatchTask. A GeofenceEventTask is first aimed at a stopped server, then a new
 * LocalAdServer takes the events. tearDown clears the attribution URL on the shared VerveAdSDK
 * instance.
 */
package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garrotor.adserver.LocalAdServer;
import com.garrotor.advert.VerveAdSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EventDispatchTaskTest {

	private LocalAdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new LocalAdServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		VerveAdSDK.instance().setAttributionServerUrl(null);
		server.stop();
	}

	@Test
	public void eventsTheServerCouldNotTakeAreSentWithTheNextDispatch() throws Exception {
		// The events URL is read before stopping the server, so the task aims at an address where
		// nothing answers.
		String url = server.eventsUrl();
		server.stop();
		VerveAdSDK.instance().setAttributionServerUrl(url);
		// dispatch returns false when sending fails, and the single geofence entry stays stored.
		assertFalse(new GeofenceEventTask(app, Collections.singletonList(
				new GeofenceLogEntry(4, new Date(), MonitoredType.REGION, "store-1"))).dispatch());
		assertEquals(1, EventStore.get(app).count());

		server = new LocalAdServer();
		VerveAdSDK.instance().setAttributionServerUrl(server.eventsUrl());
		// The new dispatch sends the stored event in one request whose events array holds it, with
		// type enter and id store-1, and afterwards the store is empty.
		assertTrue(new EventDispatchTask(app, 0).dispatch());
		assertEquals(1, server.events().size());
		JSONObject event = new JSONObject(server.events().get(0)).getJSONArray("events").getJSONObject(0);
		assertEquals("enter", event.getString("type"));
		assertEquals("store-1", event.getString("id"));
		assertEquals(0, EventStore.get(app).count());
	}
}
