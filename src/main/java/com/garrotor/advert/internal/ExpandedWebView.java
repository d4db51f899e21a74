/*
 * Web view for an expanded ad, set up as an interstitial with JavaScript on, caching off, a video
 * chrome client and an expanded-ad web view client, and joined to the MRAID bridge's JavaScript
 * interface. It also acts as its own avid listener and supplies friendly views. Before IAS
 * tracking is initialized, registered views are kept weakly in a list that onRequireFriendlyViews
 * returns; after that, registration goes to the base class.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;

import com.garrotor.advert.internal.webvideo.VideoWebChromeClient;
import com.garrotor.advert.internal.webvideo.VideoWebView.VideoWebViewAvidListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpandedWebView extends AdWebView implements VideoWebViewAvidListener {

	final ExpandedAdClickListenerObserver clickListenerObserver;
	private final List<WeakReference<View>> friendlyViews = new ArrayList<>();

	public ExpandedWebView(Activity activity, MRAIDBridge mraidBridge, ExpandedAdClickListenerObserver clickListenerObserver) {
		super(activity);
		setIsInterstitial();
		this.clickListenerObserver = clickListenerObserver;

		setAvidListener(this);

		configureWebView(mraidBridge);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView(MRAIDBridge mraidBridge) {
		setWebChromeClient(new VideoWebChromeClient(this));
		setWebViewClient(new ExpandedWebViewClient(this, mraidBridge));
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = getSettings();
		webSettings.setUseWideViewPort(false);
		webSettings.setJavaScriptEnabled(true);

		// Plugins are enabled only on API 18 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mraidBridge.initJavascriptInterface(this);
	}

	@Override
	public void registerFriendlyView(View view) {
		if (isIasInitialized()) {
			super.registerFriendlyView(view);
		} else {
			// Collected views are pruned before the new one is added, so stale entries do not pile
			// up.
			setupTracking();
			friendlyViews.add(new WeakReference<>(view));
		}
	}

	// Drops references whose views have been collected.
	private void setupTracking() {
		Iterator<WeakReference<View>> iterator = friendlyViews.iterator();

		while (iterator.hasNext()) {
			WeakReference<View> ref = iterator.next();

			if ((ref == null) || (ref.get() == null)) {
				iterator.remove();
			}
		}
	}

	@Override
	public List<WeakReference<View>> onRequireFriendlyViews() {
		return friendlyViews;
	}
}
