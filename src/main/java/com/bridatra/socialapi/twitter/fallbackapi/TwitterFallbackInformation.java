/*
 * Immutable status reply from the fallback server: its message, a web view flag and a web view
 * URL.
 */
package com.bridatra.socialapi.twitter.fallbackapi;

import android.text.TextUtils;

public class TwitterFallbackInformation {
	private final String mStatusMessage;
	private final boolean isFallbackActivated;
	
	private final boolean isWebViewEnabled;
	private final String mWebViewUrl;
	

	public TwitterFallbackInformation(String statusMessage, boolean webViewEnabled, String webViewUrl) {
		// The assignment sets the flag: the fallback counts as activated only for a non-empty
		// message, and a null or empty one is stored as empty text.
		if (isFallbackActivated=!TextUtils.isEmpty(statusMessage)) {
			mStatusMessage = statusMessage;
		} else 
			mStatusMessage = "";
		
		isWebViewEnabled = webViewEnabled;
		mWebViewUrl = webViewUrl;
	}


	public String getStatusMessage() {
		return mStatusMessage;
	}


	public boolean isFallbackActivated() {
		return isFallbackActivated;
	}


	public boolean isWebViewEnabled() {
		return isWebViewEnabled;
	}


	public String getWebViewUrl() {
		return mWebViewUrl;
	}
}
