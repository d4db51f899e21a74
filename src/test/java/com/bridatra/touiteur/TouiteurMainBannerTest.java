/*
 * Runs the main screen against AdServerStandIn and watches the ad container until it becomes
 * visible. Each test starts the server, points HTTPS and the SDK host at it, and sets a system
 * property naming the adapter and zone of the MAX waterfall. Teardown clears that property and
 * stops the server, so no test leaks into the next. Time moves by idling the Robolectric main
 * looper in small steps, with a real sleep between them, because the server answers on other
 * threads.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.valvonex.adserver.AdServerStandIn;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerMediationTest;
import com.valvonex.sdk.util.SdkConfig;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's banner: once MAX is set up, AdBlockingActivity asks MAX, whose waterfall (the
 * stand-in's setting) names the Valvonex adapter; the Valvonex banner from the ad server stand-in
 * shows in the ad container.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, shadows = ValvonexBannerMediationTest.PageLoadingWebView.class)
public class TouiteurMainBannerTest {

	/**
	 * The zone named in the waterfall property and filled on the server; it must come back as the
	 * "zid" parameter of the first ad request.
	 */
	private static final int ZONE = 303;

	private AdServerStandIn server;

	@Before
	public void startAdServer() throws Exception {
		server = new AdServerStandIn().start();
		// Every HttpsURLConnection made after this line trusts the server's certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
		SdkConfig.setHost(server.host());
		// The property value is the adapter class, a number passed as it stands, and the zone,
		// separated by commas.
		System.setProperty("applovin.standin.network", "com.valvonex.sdk.customevent.AppLovinValvonexCustomEvent,7," + ZONE);
	}

	@After
	public void stopAdServer() throws Exception {
		System.clearProperty("applovin.standin.network");
		server.stop();
	}

	@Test
	public void theMainScreenShowsTheValvonexBannerThroughMax() throws Exception {
		// Filled before the screen starts, so the first round already gets a banner.
		server.fillZone(ZONE);
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		ViewGroup adItem = controller.get().findViewById(R.id.AdItem);
		// A 20 s wall-clock limit; the loop ends as soon as the container shows.
		long end = System.currentTimeMillis() + 20000;
		while (adItem.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, adItem.getVisibility());
		MaxAdView maxAdView = findMaxAdView(adItem);
		assertTrue(maxAdView.getChildAt(0) instanceof ValvonexBanner);
		// Only the first recorded request is checked.
		assertEquals(String.valueOf(ZONE), server.adRequests().get(0).get("zid"));
		// Tearing the activity down stops its refresh work before the server is stopped.
		controller.pause().stop().destroy();
	}

	/**
	 * After a round where the network and AdMob filled nothing, the next refresh asks MAX again and
	 * its network now fills; meanwhile the refresh task waits once on the main looper.
	 */
	@Test
	public void afterAFailedRoundTheNextRefreshAsksMaxAgain() throws Exception {
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		ViewGroup adItem = controller.get().findViewById(R.id.AdItem);
		TextView debug = adItem.findViewById(R.id.adsDebug);
		// The highest number of DelayedTask callbacks seen queued at once, over all polls.
		int waiting = 0;
		// the round fails within seconds; a refresh comes each 60 s after
		while (adItem.getVisibility() != View.VISIBLE && SystemClock.uptimeMillis() < 200000) {
			// The zone stays empty until the debug text reports the failed round, so the first
			// round fails and only a later refresh can fill.
			boolean failedRound = debug.getText().toString().contains("AdMob failed");
			if (failedRound)
				server.fillZone(ZONE);
			// Takes larger steps once the failure shows, reaching the next refresh in fewer polls.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(failedRound ? 500 : 100));
			int count = 0;
			// Walks the main looper's private message list by reflection and counts pending
			// messages whose callback is a DelayedTask.
			for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
				if (m.getCallback() instanceof Touiteur.DelayedTask)
					count++;
			waiting = Math.max(waiting, count);
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, adItem.getVisibility());
		// Exactly one: the refresh is queued once at a time, not once for each failed round.
		assertEquals(1, waiting);
	}

	/**
	 * AdMob's failure may carry a code other than the four named ones (8: app id missing); the next
	 * refresh still asks MAX again, and its network now fills.
	 */
	@Test
	public void afterAnAdMobErrorOfAnotherCodeTheNextRefreshAsksMaxAgain() throws Exception {
		ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
		ViewGroup adItem = controller.get().findViewById(R.id.AdItem);
		TextView debug = adItem.findViewById(R.id.adsDebug);
		AdView adMobView = adItem.findViewById(R.id.adMobView);
		// The screen's own listener is kept so the wrapper can hand the failure on to it.
		final AdListener screenListener = adMobView.getAdListener();
		adMobView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				// Every failure reaches the screen as code 8, a code outside its named cases.
				screenListener.onAdFailedToLoad(new LoadAdError(8, "App ID missing.", null));
			}
		});
		while (adItem.getVisibility() != View.VISIBLE && SystemClock.uptimeMillis() < 200000) {
			if (debug.getText().toString().contains("AdMob failed"))
				server.fillZone(ZONE);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, adItem.getVisibility());
	}

	/**
	 * Searches only the direct children of the container, returns the first MaxAdView, and fails
	 * the test when there is none.
	 */
	private static MaxAdView findMaxAdView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof MaxAdView)
				return (MaxAdView) group.getChildAt(i);
		throw new AssertionError("no MaxAdView in the ad container");
	}
}
