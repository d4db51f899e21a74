/*
 * Hands a link tapped in the expanded ad to the observer's click listener, whose answer decides
 * whether the link counts as handled.
 */
package com.garrotor.advert.internal;

import android.net.Uri;

import com.garrotor.advert.internal.urlhandling.UrlOpener;

class AdClickUrlOpener extends UrlOpener {
	final ExpandedWebViewClient webViewClient;

	public AdClickUrlOpener(ExpandedWebViewClient webViewClient) {
		super(null);
		this.webViewClient = webViewClient;
	}

	@Override
	public boolean openUrl(String url) {
		// False when there is no observer or no URL.
		return (webViewClient.webView.clickListenerObserver != null) && (url != null) ?
				webViewClient.webView.clickListenerObserver.getAdClickedListener().onAdClicked(null, Uri.parse(url)) :
				false;
	}
}
