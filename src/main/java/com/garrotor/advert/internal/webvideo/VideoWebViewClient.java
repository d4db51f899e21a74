package com.garrotor.advert.internal.webvideo;

import android.webkit.WebViewClient;

/**
 * Base of the web view clients a {@link VideoWebView} accepts.
 */
public class VideoWebViewClient extends WebViewClient {

	/**
	 * Adds no behaviour to WebViewClient. It marks the clients a VideoWebView accepts.
	 */
	public VideoWebViewClient() {
		super();
	}
}
