/*
 * Web view client for the expanded ad that first offers each intercepted URL to a chain of openers
 * for ad clicks, SMS and phone links, and falls back to the base client when none handles it. It
 * also tells the bridge which state a finished MRAID load means for the expanded view.
 */
package com.garrotor.advert.internal;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.garrotor.advert.internal.MRAIDBridge.InternalState;
import com.garrotor.advert.internal.urlhandling.SMSUrlOpener;
import com.garrotor.advert.internal.urlhandling.TelUrlOpener;
import com.garrotor.advert.internal.urlhandling.UrlHandler;

class ExpandedWebViewClient extends AdWebViewClient {

	final ExpandedWebView webView;

	ExpandedWebViewClient(ExpandedWebView webView, MRAIDBridge bridge) {
		super(bridge);
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return notifyPageFinished(view, url).handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// A null request skips this check and reaches the handler with a null url.
		if (request != null && (!request.isForMainFrame() || !request.hasGesture())) {
			return false; // not a tap in the ad: let the web view load it
		}
		String url = null;
		if(request != null && request.getUrl() != null) {
			url = request.getUrl().toString();
		}
		return notifyPageFinished(view, url).handleUrl(url) || super.shouldOverrideUrlLoading(view, request);
	}

	// Builds the URL handler used for links opened from the expanded ad.
	private UrlHandler notifyPageFinished(WebView view, String url) {
		// A new handler is built on every call; the SMS and phone openers share one listener that
		// tells the ad view the user is leaving the app.
		final LeaveApplicationListener listener = new LeaveApplicationListener(this);

		UrlHandler handler = new UrlHandler();
		handler.addUrlOpener(new AdClickUrlOpener(this));
		handler.addUrlOpener(new SMSUrlOpener(webView.getActivityContext(), listener));
		handler.addUrlOpener(new TelUrlOpener(webView.getActivityContext(), listener));

		return handler;
	}

	@Override
	public InternalState getMraidLoadedState() {
		// Only a load that started in EXPANDED_WEBVIEW_LOADING becomes EXPANDED; any other state
		// maps to WEBVIEW_DESTROYED.
		return mraidBridge.getStateType() == InternalState.EXPANDED_WEBVIEW_LOADING ? InternalState.EXPANDED : InternalState.WEBVIEW_DESTROYED;
	}
}
