/*
 * Reads the ad unit, request id, keys and HTML from the launching intent and shows the HTML full
 * screen in a JavaScript-enabled WebView. On creation it tracks an impression and tells the
 * listener the ad was shown. Any navigation the page tries is handled as a click instead: it is
 * tracked, the listener is told, and the URL is handed to a VIEW intent. The listener is looked up
 * again from InterstitialEventTracker by ad unit at each event, so it may be null every time.
 * Dismissal is reported only when the activity is really finishing.
 */
package solronex.com.solronex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import solronex.com.solronex.sdk.InterstitialEventTracker;
import solronex.com.solronex.sdk.ads.AdTracker;
import solronex.com.solronex.sdk.logging.AdLog;

/**
 * Shows an interstitial's HTML full screen. The impression is tracked when it shows, a link the ad
 * opens goes to the browser and counts as a click, and the listener registered for the ad unit
 * hears of each event.
 */
public class CBInterstitialActivity extends Activity {

	private static final String CLASS_TAG = "ClearBid";

	/**
	 * These four extras are read in onCreate and passed unchanged to AdTracker for both the
	 * impression and the click.
	 */
	private String mAdUnit;
	private String mRequestId;
	private String mApiKey;
	private String mSecretKey;
	/**
	 * Kept in a field so onDestroy can destroy it and drop the reference.
	 */
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mAdUnit = intent.getStringExtra("adUnit");
		mRequestId = intent.getStringExtra("requestId");
		mApiKey = intent.getStringExtra("apiKey");
		mSecretKey = intent.getStringExtra("secretKey");
		String html = intent.getStringExtra("html");

		FrameLayout layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.BLACK);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AdLog.log(CLASS_TAG, "Interstitial click: " + url);
				AdTracker.trackClick(mAdUnit, mRequestId, mApiKey, mSecretKey);
				// The registered object is cast, so anything registered for this ad unit that is
				// not a CBInterstitialListener throws a ClassCastException here.
				CBInterstitialListener listener = (CBInterstitialListener) InterstitialEventTracker.get(mAdUnit);
				if (listener != null) {
					listener.onInterstitialClicked();
				}
				// When no app can open the URL, startActivity throws; the error is only logged,
				// and the click has already been tracked and reported.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					AdLog.log(CLASS_TAG, "Cannot open " + url + ": " + e.toString());
				}
				// Returning true stops the WebView from loading the URL itself, so the ad page
				// stays on screen behind the browser.
				return true;
			}
		});
		layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		// Null HTML gives an empty page instead of failing; the null base URL gives the page no
		// origin of its own.
		mWebView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);

		AdTracker.trackImpression(mAdUnit, mRequestId, mApiKey, mSecretKey);
		CBInterstitialListener listener = (CBInterstitialListener) InterstitialEventTracker.get(mAdUnit);
		if (listener != null) {
			listener.onInterstitialShown();
		}
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		// isFinishing is false when the system destroys the activity to recreate it, such as on a
		// configuration change, so the listener hears of a dismissal only when the ad is really
		// closed.
		if (isFinishing()) {
			CBInterstitialListener listener = (CBInterstitialListener) InterstitialEventTracker.get(mAdUnit);
			if (listener != null) {
				listener.onInterstitialDismissed();
			}
		}
		super.onDestroy();
	}
}
