/*
 * Checks the geofence side of ad attribution against a LocalAdServer whose events URL is set as
 * the SDK's attribution server. One test hands GeofenceTransitionBroadcastReceiver an entry intent
 * built the way Play services builds one. It waits for the server to receive the posted batch,
 * checks the event's fields, then waits for EventStore to empty. The other test drives
 * GeofenceRequester with a callback that records failures, to show that a request which fails,
 * either in onConnected or while building its client, does not hold up the requests queued after
 * it.
 */
package com.garrotor.advert.adattribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrotor.adserver.LocalAdServer;
import com.garrotor.advert.VerveAdSDK;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionDispatchTest {

	private LocalAdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new LocalAdServer();
		VerveAdSDK.instance().setAttributionServerUrl(server.eventsUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		VerveAdSDK.instance().setAttributionServerUrl(null);
		server.stop();
	}

	/** The intent Play services hands the geofence receiver when the device enters a region. */
	private static Intent enterIntent(String regionId) {
		// The region values only need to pass the builder's checks; the posted event is checked
		// for the request id and transition type.
		Geofence fence = new Geofence.Builder().setRequestId(regionId)
				.setCircularRegion(48.8584, 2.2945, 150)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).build();
		ArrayList<byte[]> fences = new ArrayList<>();
		// The geofence list extra carries each fence as serialized bytes. The cast is needed
		// because the builder returns the Geofence interface.
		fences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence));
		Intent intent = new Intent();
		// These extra keys are the ones a Play services geofencing event is read from, so the
		// receiver sees a real entry transition.
		intent.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
		intent.putExtra("com.google.android.location.intent.extra.geofence_list", fences);
		return intent;
	}

	private void waitForEvents(int count) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about 5 seconds. Returns as soon as the server holds at least
		// count posted bodies.
		for (int i = 0; i < 200 && server.events().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anEnteredGeofenceIsPostedToTheAttributionServer() throws Exception {
		new GeofenceTransitionBroadcastReceiver().onReceive(app, enterIntent("store-42"));
		waitForEvents(1);

		assertEquals(1, server.events().size());
		JSONArray events = new JSONObject(server.events().get(0)).getJSONArray("events");
		assertEquals(1, events.length());
		JSONObject event = events.getJSONObject(0);
		assertEquals("enter", event.getString("type"));
		assertEquals("region", event.getString("monitored"));
		assertEquals("store-42", event.getString("id"));
		// The event time is sent in UTC form ending in Z.
		assertTrue(event.getString("eventtime").endsWith("Z"));
		// Posted events are no longer waiting.
		for (int i = 0; i < 40 && EventStore.get(app).count() > 0; i++) {
			Thread.sleep(25);
		}
		assertEquals(0, EventStore.get(app).count());
	}

	/** When the location call throws once connected, or the client cannot be built, the request ends and the next one is taken. */
	@Test
	public void aRequestWhoseLocationCallThrowsOrWhoseClientCannotBeBuiltLetsTheNextOneRun() {
		final List<Exception> failures = new ArrayList<>();
		GeofenceRequestCallback callback = new GeofenceRequestCallback() {
			@Override
			public void onRequestSuccess(GeofenceRequester.RequestType type) {
			}

			@Override
			public void onRequestFailure(GeofenceRequester.RequestType type, Exception exception) {
				failures.add(exception);
			}
		};
		List<Geofence> fences = Collections.singletonList(new Geofence.Builder().setRequestId("store-42")
				.setCircularRegion(48.8584, 2.2945, 150).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).build());
		GeofenceRequester requester = new GeofenceRequester(app);
		requester.addGeofences(fences, callback);
		// Play services is not connected here, so the location call throws.
		requester.onConnected(null);
		// The failing location call is reported once, through onRequestFailure.
		assertEquals(1, failures.size());

		requester.addGeofences(fences, callback);
		// The second request is taken and now waits for a connection, so no new failure is
		// reported. The first failure did not leave the requester stuck.
		assertEquals(1, failures.size());

		// Without a context the client builder throws: the listener is told, and the next request is taken too.
		failures.clear();
		// A null context makes building the client throw, as the comment above states.
		requester = new GeofenceRequester(null);
		requester.addGeofences(fences, callback);
		requester.addGeofences(fences, callback);
		// Both requests fail and both are reported, so the first failure did not block the second.
		// The second's exception carries the message No Permission.
		assertEquals(2, failures.size());
		assertEquals("No Permission", failures.get(1).getMessage());
	}
}
