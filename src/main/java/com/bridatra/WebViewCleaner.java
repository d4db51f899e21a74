package com.bridatra;

import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Readies a WebView for its destroy(): stops what it loads and runs, drops its clients and takes
 * it out of its window, so the page holds nothing of the screen that is going away.
 */
public final class WebViewCleaner {

	private WebViewCleaner() {
	}

	public static void cleanUp(WebView webView) {
		if (webView == null)
			return;
		webView.stopLoading();
		// Clients are dropped before the blank page loads, so that load reaches none of their
		// callbacks.
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		// Replacing the page stops its scripts.
		webView.loadUrl("about:blank");
		webView.clearHistory();
		webView.removeAllViews();
		ViewParent parent = webView.getParent();
		// This does not call destroy(); the caller still must.
		if (parent instanceof ViewGroup)
			((ViewGroup) parent).removeView(webView);
	}
}
