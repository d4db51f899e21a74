package com.bridatra.touiteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.valvonex.adserver.AdServerStandIn;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerMediationTest;
import com.valvonex.sdk.util.SdkConfig;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The main screen's banner: once MAX is set up, AdBlockingActivity asks MAX, whose waterfall (the
 * stand-in's setting) names the Valvonex adapter; the Valvonex banner from the ad server stand-in
 * shows in the ad container.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Touiteur.class, shadows = ValvonexBannerMediationTest.PageLoadingWebView.class)
public class TouiteurMainBannerTest {

	private static final int ZONE = 303;

	@Test
	public void theMainScreenShowsTheValvonexBannerThroughMax() throws Exception {
		AdServerStandIn server = new AdServerStandIn().fillZone(ZONE).start();
		HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
		SdkConfig.setHost(server.host());
		System.setProperty("applovin.standin.network", "com.valvonex.sdk.customevent.AppLovinValvonexCustomEvent,7," + ZONE);
		try {
			ActivityController<TouiteurMain> controller = Robolectric.buildActivity(TouiteurMain.class).setup();
			ViewGroup adItem = controller.get().findViewById(R.id.AdItem);
			long end = System.currentTimeMillis() + 20000;
			while (adItem.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				Thread.sleep(20);
			}
			assertEquals(View.VISIBLE, adItem.getVisibility());
			MaxAdView maxAdView = findMaxAdView(adItem);
			assertTrue(maxAdView.getChildAt(0) instanceof ValvonexBanner);
			assertEquals(String.valueOf(ZONE), server.adRequests().get(0).get("zid"));
			controller.pause().stop().destroy();
		} finally {
			System.clearProperty("applovin.standin.network");
			server.stop();
		}
	}

	private static MaxAdView findMaxAdView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof MaxAdView)
				return (MaxAdView) group.getChildAt(i);
		throw new AssertionError("no MaxAdView in the ad container");
	}
}
