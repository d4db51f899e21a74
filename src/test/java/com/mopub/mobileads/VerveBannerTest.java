/*
 * Runs VerveBanner as a MoPub custom event against a LocalAdServer. loadBanner takes the keyword
 * and size from the server extras, registers the banner with the host activity, requests the ad
 * and reports the loaded AdView to a CustomEventBannerListener. HostActivity and RecordingListener
 * keep what the adapter passes them, so the tests check calls by reading their fields. setUp and
 * tearDown set and clear the ad server URL on the shared VerveAdSDK instance.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.garrotor.adserver.LocalAdServer;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.mediation.VerveActivityListener;
import com.garrotor.advert.mediation.VerveAdHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VerveBannerTest {

	/**
	 * Implements VerveAdHandler so loadBanner can register the banner as its
	 * VerveActivityListener; the field holds whatever was set last, including null.
	 */
	public static class HostActivity extends Activity implements VerveAdHandler {
		VerveActivityListener listener;

		@Override
		public void setActivityListener(VerveActivityListener listener) {
			this.listener = listener;
		}
	}

	private LocalAdServer server;
	private HostActivity activity;
	private final RecordingListener listener = new RecordingListener();

	@Before
	public void setUp() throws Exception {
		server = new LocalAdServer();
		VerveAdSDK.instance().setAdServerUrl(server.adServerUrl());
		activity = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		VerveAdSDK.instance().setAdServerUrl(null);
		server.stop();
	}

	/**
	 * Builds the string map handed to loadBanner as server extras: the keyword, plus width and
	 * height as decimal strings.
	 */
	private static Map<String, String> serverExtras(String width, String height) {
		Map<String, String> extras = new HashMap<>();
		extras.put("ad_keyword", "touiteur");
		extras.put("ad_width", width);
		extras.put("ad_height", height);
		return extras;
	}

	@Test
	public void aMediatedBannerIsRequestedWithTheServerKeywordAndHandedToMoPub() throws Exception {
		VerveBanner banner = new VerveBanner();
		banner.loadBanner(activity, listener, new HashMap<String, Object>(), serverExtras("320", "50"));
		// loadBanner registers the banner as the activity's listener at once, before any ad
		// arrives.
		assertSame(banner, activity.listener);

		// The banner is handed to MoPub only once its page loaded; until then it sits in the adapter.
		java.lang.reflect.Field field = VerveBanner.class.getDeclaredField("adView");
		field.setAccessible(true);
		AdView adView = (AdView) field.get(banner);
		// Polls until the AdView has its web view child, up to 200 rounds of draining the looper
		// and sleeping 25 ms.
		for (int i = 0; i < 200 && adView.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertEquals(1, server.adRequests().size());
		// The keyword extra becomes the b parameter, and width and height are joined into s, here
		// 320x50.
		assertTrue(server.adRequests().get(0).contains("b=touiteur"));
		assertTrue(server.adRequests().get(0).contains("s=320x50"));

		WebView webView = (WebView) adView.getChildAt(0);
		// onPageFinished is invoked by hand with the base URL the web view was loaded with, since
		// Robolectric's WebView renders nothing.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		// Only after the page finishes is the same AdView reported as loaded, with no error code
		// recorded.
		assertSame(adView, listener.loaded);
		assertNull(listener.failed);

		// onInvalidate unregisters the banner by setting the activity's listener back to null.
		banner.onInvalidate();
		assertNull(activity.listener);
	}

	@Test
	public void aSizeTheSdkHasNotIsAConfigurationError() {
		// 300 by 51 is a size the SDK does not serve. loadBanner reports
		// ADAPTER_CONFIGURATION_ERROR with no looper drain, and no request reaches the server.
		new VerveBanner().loadBanner(activity, listener, new HashMap<String, Object>(), serverExtras("300", "51"));
		assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, listener.failed);
		assertTrue(server.adRequests().isEmpty());
	}

	/**
	 * Keeps the last loaded view and the last error code and ignores the other callbacks.
	 */
	private static class RecordingListener implements CustomEventBanner.CustomEventBannerListener {
		View loaded;
		MoPubErrorCode failed;

		@Override
		public void onBannerLoaded(View bannerView) {
			loaded = bannerView;
		}

		@Override
		public void onBannerFailed(MoPubErrorCode errorCode) {
			failed = errorCode;
		}

		@Override
		public void onBannerClicked() {
		}

		@Override
		public void onBannerExpanded() {
		}

		@Override
		public void onBannerCollapsed() {
		}

		@Override
		public void onLeaveApplication() {
		}
	}
}
