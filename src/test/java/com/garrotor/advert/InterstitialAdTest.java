/*
 * Runs an InterstitialAd end to end against a LocalAdServer. The ad is requested, its AdWebView
 * appears inside the private adView, and the page-finished callback marks it ready. display then
 * starts an AdActivity showing the same web view, and the back key closes it. setUp points
 * VerveAdSDK at the server and tearDown sets the URL back to null, because VerveAdSDK.instance()
 * is shared across tests.
 */
package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrotor.adserver.LocalAdServer;
import com.garrotor.advert.internal.AdWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

	private LocalAdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new LocalAdServer();
		VerveAdSDK.instance().setAdServerUrl(server.adServerUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		VerveAdSDK.instance().setAdServerUrl(null);
		server.stop();
	}

	@Test
	public void aLoadedInterstitialIsShownFullscreenAndClosed() throws Exception {
		// One-element arrays let the anonymous listeners store results the test can read, since
		// captured locals must be effectively final.
		final int[] ready = {0};
		final MRAIDState[] closed = {null};
		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdKeyword("touiteur");
		interstitial.setInterstitialAdListener(new InterstitialAdListener() {
			@Override public void onAdReady() { ready[0]++; }
			@Override public void onAdFailed(AdError error) { }
			@Override public void onNoAdReturned() { }
		});
		interstitial.setMraidListener(new MRAIDListener() {
			@Override public void onStateChange(MRAIDState state) { }
			@Override public void onClose(MRAIDState state) { closed[0] = state; }
		});
		interstitial.requestAd(new AdRequest());
		AdWebView webView = null;
		// The ad arrives asynchronously, so the loop alternates draining the main looper and
		// sleeping 25 ms, up to 200 rounds (about 5 seconds), until a web view shows up.
		for (int i = 0; i < 200 && webView == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			webView = findWebView(interstitial);
		}
		assertNotNull(webView);
		// The interstitial request carries its size, 320x480, in the s parameter.
		assertTrue(server.adRequests().get(0).contains("s=320x480"));
		// Having a web view is not enough; the ad is not ready until its page has finished
		// loading.
		assertFalse(interstitial.isAdReady());

		// Robolectric's WebView renders nothing, so the test invokes onPageFinished itself through
		// the shadow's WebViewClient.
		shadowOf((WebView) webView).getWebViewClient().onPageFinished(webView, null);
		shadowOf(Looper.getMainLooper()).idle();
		// onAdReady fires exactly once after the page finishes, and isAdReady turns true.
		assertEquals(1, ready[0]);
		assertTrue(interstitial.isAdReady());

		interstitial.display();
		// display does not show the ad in place; it starts AdActivity, and the shadow activity
		// records that Intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		// Building AdActivity from the recorded Intent runs its setup with whatever extras display
		// put in.
		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, started).setup().get();
		ViewGroup content = adActivity.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		AdView shown = (AdView) layout.getChildAt(0);
		// The content view holds a layout whose first child is an AdView. assertSame proves the
		// web view loaded earlier is the one shown there.
		assertSame(webView, shown.getChildAt(0));

		// The back key closes the ad through MRAID: the screen ends and the host is told.
		adActivity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		// Draining the looper runs the queued close work before the checks, and onClose is passed
		// the HIDDEN state.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adActivity.isFinishing());
		assertEquals(MRAIDState.HIDDEN, closed[0]);
	}

	private static AdWebView findWebView(InterstitialAd interstitial) throws Exception {
		// The private field is found by name, so renaming adView in InterstitialAd makes this
		// lookup throw NoSuchFieldException.
		java.lang.reflect.Field field = InterstitialAd.class.getDeclaredField("adView");
		field.setAccessible(true);
		AdView adView = (AdView) field.get(interstitial);
		// Returns null until the AdView has its first child, which the polling loop treats as not
		// loaded yet.
		return adView.getChildCount() > 0 ? (AdWebView) adView.getChildAt(0) : null;
	}
}
