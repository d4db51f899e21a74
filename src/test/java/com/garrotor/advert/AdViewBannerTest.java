/*
 * Drives an AdView banner end to end inside a Robolectric activity against a LocalAdServer, whose
 * URL is set on the VerveAdSDK singleton before each test and cleared after. Each test requests an
 * ad. waitForRequest then pumps the main looper until the RecordingListener has heard back or a
 * child view has been added, because the request runs on a pool thread. The tests cover a filled
 * banner shown in an AdWebView, the no-fill and unreachable-server outcomes, and two share calls
 * made by the ad page through its JavaScript interface. In one of those, the permission is granted
 * after the banner has left its container; in the other, a file from Downloads is shared.
 */
package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrotor.adserver.LocalAdServer;
import com.garrotor.advert.internal.AdWebView;
import com.garrotor.advert.permissions.RequestPermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdViewBannerTest {

	private LocalAdServer server;
	private Activity activity;
	private FrameLayout container;
	private AdView adView;
	/**
	 * Every outcome callback bumps calls, so waitForRequest stops on a load, an error or a no-fill
	 * alike. onAdPageFinished is not counted.
	 */
	private final RecordingListener listener = new RecordingListener();

	@Before
	public void setUp() throws Exception {
		server = new LocalAdServer();
		// The server URL lives on the SDK singleton, so it is global. tearDown sets it back to
		// null so later tests never reach a stopped server.
		VerveAdSDK.instance().setAdServerUrl(server.adServerUrl());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		container = new FrameLayout(activity);
		activity.setContentView(container);
		adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdListener(listener);
		// The banner sits in its own container so the detach test can remove it and the first test
		// can check both parents.
		container.addView(adView);
	}

	@After
	public void tearDown() {
		// The view is destroyed before the URL is cleared and the server stopped.
		adView.destroy();
		VerveAdSDK.instance().setAdServerUrl(null);
		server.stop();
	}

	/** Runs the main looper until the ad request has come back (the request runs on a pool thread). */
	private void waitForRequest() throws InterruptedException {
		// Bounded at 200 rounds of 25 ms, about 5 seconds. The loop ends early once any callback
		// has fired or the banner's web view has been added, whichever comes first.
		for (int i = 0; i < 200 && listener.calls == 0 && adView.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One last idle runs anything posted after the final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBannerFromTheAdServerIsShownInItsContainer() throws Exception {
		adView.setAdKeyword("touiteur");
		adView.requestAd(new AdRequest());
		waitForRequest();

		assertEquals(1, server.adRequests().size());
		// The keyword and the banner size reach the server as query parameters. AdSize.BANNER
		// shows up as s=320x50.
		assertTrue(server.adRequests().get(0).contains("b=touiteur"));
		assertTrue(server.adRequests().get(0).contains("s=320x50"));

		assertEquals(1, adView.getChildCount());
		AdWebView webView = (AdWebView) adView.getChildAt(0);
		// Robolectric does not render pages, so the shadow's record of loadDataWithBaseURL is the
		// way to see which HTML the banner was given.
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) webView).getLastLoadDataWithBaseURL();
		assertTrue(loaded.data.contains("touiteur-local-ad"));
		assertSame(adView, webView.getParent());
		assertSame(container, adView.getParent());

		// The web engine reports the page loaded: the ad counts as loaded.
		shadowOf((WebView) webView).getWebViewClient().onPageFinished(webView, loaded.baseUrl);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(listener.loaded);
		assertTrue(listener.loaded.hasAd());
		assertNull(listener.error);
	}

	@Test
	public void noFillReportsNoAdAndShowsNothing() throws Exception {
		// This keyword makes the server return no fill, so exactly one onNoAdReturned is expected,
		// with nothing added to the view.
		adView.setAdKeyword(LocalAdServer.NO_FILL_KEYWORD);
		adView.requestAd(new AdRequest());
		waitForRequest();

		assertEquals(1, listener.noAd);
		assertNull(listener.loaded);
		assertNull(listener.error);
		assertEquals(0, adView.getChildCount());
	}

	@Test
	public void anUnreachableAdServerIsAnError() throws Exception {
		// The URL is read before stopping, so the SDK keeps pointing at a port nothing listens on,
		// and the request fails with NETWORK_ERROR.
		String url = server.adServerUrl();
		server.stop();
		VerveAdSDK.instance().setAdServerUrl(url);
		adView.requestAd(new AdRequest());
		waitForRequest();

		assertNotNull(listener.error);
		assertEquals(AdError.Error.NETWORK_ERROR, listener.error.getError());
		assertEquals(0, adView.getChildCount());
	}

	@Test
	public void anImageShareGrantedAfterTheBannerLeftItsContainerAnswersThePageWithAnError() throws Exception {
		adView.setAdKeyword("touiteur");
		adView.requestAd(new AdRequest());
		waitForRequest();
		WebView webView = (WebView) adView.getChildAt(0);

		// The ad's page shares an image; the storage permission is asked for first.
		VRVSDKJavascriptInterface page = (VRVSDKJavascriptInterface) shadowOf(webView).getJavascriptInterface("inova_android_vrvsdk");
		// The call is made directly on the interface object the banner registered, as the page's
		// script would. The first started activity afterwards is the permission request, captured
		// below.
		page.share(null, "Look", null, server.adServerUrl() + "/img.png", "cb1");
		shadowOf(Looper.getMainLooper()).idle();
		Intent ask = shadowOf(activity.getApplication()).getNextStartedActivity();

		// The banner leaves its container before the user grants the permission.
		container.removeView(adView);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Starting RequestPermissionActivity with the captured intent replays the permission
		// answer, now with the banner already detached.
		Robolectric.buildActivity(RequestPermissionActivity.class, ask).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// The page is answered by loading a URL that carries the error text, so the last loaded
		// URL shows it.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("AdView is not attached to window."));
	}

	@Test
	public void aDownloadedPictureIsSharedThroughTheAppsFileProvider() throws Exception {
		adView.setAdKeyword("touiteur");
		adView.requestAd(new AdRequest());
		waitForRequest();
		WebView webView = (WebView) adView.getChildAt(0);

		// The picture was saved in the Downloads folder, where the share places it.
		File picture = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "img.png");
		VRVSDKJavascriptInterface page = (VRVSDKJavascriptInterface) shadowOf(webView).getJavascriptInterface("inova_android_vrvsdk");
		// runShareIntent is called directly, skipping the permission step taken by share.
		page.runShareIntent("mail", "Look", null, picture.getPath(), "cb1");

		Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
		// The file path comes back as a content URI under the app's file provider authority, not
		// as a file URI.
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("com.bridatra.touiteur.fileprovider", stream.getAuthority());
	}

	private static class RecordingListener implements AdListener {
		int calls;
		int noAd;
		AdResponse loaded;
		AdError error;

		@Override
		public void onAdLoaded(AdResponse adResponse) {
			calls++;
			loaded = adResponse;
		}

		@Override
		public void onAdError(AdError adError) {
			calls++;
			error = adError;
		}

		@Override
		public void onNoAdReturned(AdResponse adResponse) {
			calls++;
			noAd++;
		}

		@Override
		public void onAdPageFinished() {
		}
	}
}
