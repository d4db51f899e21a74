/*
 * Robolectric tests of ad display. A minimal AdScreen lays out the ad views, and a LocalAdServer,
 * set as the SDK's server URL for each test, answers the ad requests. The tests cover falling back
 * from the first network to the served banner and checking an ad activity intent that has no
 * opener bundle. A third checks that each MoPub request's answer reaches its own listener.
 */
package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.admarvel.android.ads.omwsdkconnector.OMWCustomBannerListener;
import com.bridatra.touiteur.ads.MopubSDKConnector;
import com.garrotor.adserver.LocalAdServer;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class)
public class ActivityWithAdsTest {

	/** A screen showing ads: it sets its content, with the ad item, before the ads are set up. */
	public static class AdScreen extends ActivityWithAds {
		@Override
		protected void postInitWithoutUI(Bundle savedInstance) {
			// Each ad view is a child of the ad item, so the item's visibility covers all of them.
			FrameLayout root = new FrameLayout(this);
			View fab = new View(this);
			fab.setId(R.id.fabButton);
			root.addView(fab, new FrameLayout.LayoutParams(10, 10));
			LinearLayout adItem = new LinearLayout(this);
			adItem.setId(R.id.AdItem);
			adItem.setOrientation(LinearLayout.VERTICAL);
			addChild(adItem, new TextView(this), R.id.adsDebug);
			addChild(adItem, new com.google.android.gms.ads.AdView(this), R.id.adMobView);
			addChild(adItem, new AdView(this), R.id.adViewVerve);
			addChild(adItem, new View(this), R.id.adClick);
			addChild(adItem, new ImageView(this), R.id.adClose);
			root.addView(adItem);
			setContentView(root);
		}

		private static void addChild(LinearLayout parent, View child, int id) {
			child.setId(id);
			parent.addView(child);
		}
	}

	private LocalAdServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server; tearDown clears the URL and stops the server, so no later
		// test reaches a stopped one.
		server = new LocalAdServer();
		VerveAdSDK.instance().setAdServerUrl(server.adServerUrl());
	}

	@After
	public void tearDown() {
		VerveAdSDK.instance().setAdServerUrl(null);
		server.stop();
	}

	@Test
	public void theVerveBannerIsShownAfterMoPubHasNoFill() throws Exception {
		org.robolectric.android.controller.ActivityController<AdScreen> controller = Robolectric.buildActivity(AdScreen.class).setup();
		AdScreen screen = controller.get();
		AdView verveView = screen.findViewById(R.id.adViewVerve);
		View adItem = screen.findViewById(R.id.AdItem);
		// The ad item starts hidden until a banner loads.
		assertEquals(View.GONE, adItem.getVisibility());

		// MoPub (first position) has no fill, then Verve (next position) is asked through its SDK.
		for (int i = 0; i < 200 && verveView.getChildCount() == 0; i++) {
			// Polls up to 200 times, each time advancing the main looper 100 ms and letting
			// background threads run 25 ms: at most 20 s of looper time and 5 s of real time
			// before the asserts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		// Exactly one request reached the local server.
		assertEquals(1, server.adRequests().size());
		assertEquals(1, verveView.getChildCount());
		WebView webView = (WebView) verveView.getChildAt(0);
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
		// The web view got the server's page through loadDataWithBaseURL.
		assertTrue(loaded.data.contains("touiteur-local-ad"));

		// The web engine reports the page loaded: the banner is shown in the ad item.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded.baseUrl);
		// Idling runs the UI updates posted by onPageFinished.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, verveView.getVisibility());
		assertEquals(View.VISIBLE, adItem.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.adMobView).getVisibility());
		// Takes the activity through pause, stop and destroy before the server is stopped in
		// tearDown.
		controller.pause().stop().destroy();
	}

	/**
	 * Google's ad screen opened without its AdOpener bundle is checked as it is by both ad screens'
	 * blockers: with no action, it meets the first block filter.
	 */
	@Test
	public void anAdActivityIntentWithoutItsOpenerIsCheckedAsItIs() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(context, "com.google.ads.AdActivity");
		// Blocked by one check and refused by the other, so the two agree on this intent.
		assertTrue(ActivityWithAds.isBlockedIntent(context, intent));
		assertFalse(AdBlockingActivity.isIntentAllowed(context, intent));
	}

	/** MoPub's view is shared by the connectors; each request is answered to its own listener. */
	@Test
	public void aLaterMoPubRequestIsAnsweredToItsOwnListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> heard = new ArrayList<>();
		MopubSDKConnector first = new MopubSDKConnector();
		// Each failure is recorded under its listener's name, so the order in heard shows which
		// listener got which answer.
		first.requestBannerAd(activity, failuresTo(heard, "first"), null, null);
		shadowOf(Looper.getMainLooper()).idle();
		new MopubSDKConnector().requestBannerAd(activity, failuresTo(heard, "second"), null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The first connector is destroyed only after both requests have been answered.
		first.onDestroy();
		assertEquals(Arrays.asList("first", "second"), heard);
	}

	private static OMWCustomBannerListener failuresTo(final List<String> heard, final String name) {
		return new OMWCustomBannerListener() {
			@Override public void onBannerAdReceived(View adView) { }
			@Override public void onBannerAdFailedToLoad(int errorCode) { heard.add(name); }
			@Override public void onBannerAdClicked() { }
			@Override public void onBannerAdClosed() { }
			@Override public void onBannerAdExpand() { }
		};
	}
}
