/*
 * Tells the ad view held by the bridge that the user is leaving the app, and does nothing when the
 * bridge's reference to the ad view yields null.
 */
package com.garrotor.advert.internal;

import com.garrotor.advert.AdView;
import com.garrotor.advert.internal.urlhandling.UrlOpener.UrlOpenerListener;

class LeaveApplicationListener implements UrlOpenerListener {
	final ExpandedWebViewClient webViewClient;

	LeaveApplicationListener(ExpandedWebViewClient webViewClient) {
		this.webViewClient = webViewClient;
	}

	@Override
	public void onLeaveApplication() {
		AdView adView = webViewClient.mraidBridge.getAdViewReference().get();

		if (adView != null) {
			adView.onLeaveApplication();
		}
	}
}
