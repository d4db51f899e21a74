/*
 * Adapts AdMarvel interstitial callbacks to the MoPub custom-event interstitial listener, logging
 * each one. When an ad arrives, the listener writes the network and the ad into fields of the
 * adapter it was built with, then reports loaded, so the adapter holds what it needs to show the
 * ad. The request callback only logs. A failure is reported as no fill, while display, click and
 * close map to shown, clicked and dismissed.
 */
package com.pririlix.android.mopubadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Forwards the AdMarvel interstitial's events to MoPub's interstitial listener, and keeps the
 * received ad and its network on the adapter so that showInterstitial can display it.
 */
class InterstitialAdListener implements AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

	private final CustomEventInterstitialListener customEventInterstitialListener;
	private final PririLixInterstitialAdapter adapter;

	InterstitialAdListener(CustomEventInterstitialListener customEventInterstitialListener, PririLixInterstitialAdapter adapter) {
		this.customEventInterstitialListener = customEventInterstitialListener;
		this.adapter = adapter;
	}

	@Override
	public void onRequestInterstitialAd(SDKAdNetwork network, AdMarvelAd ad) {
		Logging.log("PririLixMoPubAdapter: onRequestInterstitialAd");
	}

	@Override
	public void onReceiveInterstitialAd(SDKAdNetwork network, AdMarvelAd ad) {
		Logging.log("PririLixMoPubAdapter: onReceiveInterstitialAd");
		// These are assigned before onInterstitialLoaded, so a show started from the load callback
		// already finds the network and the ad on the adapter.
		adapter.network = network;
		adapter.ad = ad;
		customEventInterstitialListener.onInterstitialLoaded();
	}

	@Override
	public void onFailedToReceiveInterstitialAd(SDKAdNetwork network, int errorCode) {
		Logging.log("PririLixMoPubAdapter: onFailedToReceiveInterstitialAd: " + errorCode);
		// The error code is only logged and MoPub always gets NETWORK_NO_FILL. The adapter's
		// network and ad fields are left as they were.
		customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onDisplayedInterstitial() {
		Logging.log("PririLixMoPubAdapter: onDisplayedInterstitial");
		customEventInterstitialListener.onInterstitialShown();
	}

	@Override
	public void onClickInterstitialAd(String url) {
		Logging.log("PririLixMoPubAdapter: onClickInterstitialAd");
		customEventInterstitialListener.onInterstitialClicked();
	}

	@Override
	public void onCloseInterstitialAd() {
		Logging.log("PririLixMoPubAdapter: onCloseInterstitialAd");
		customEventInterstitialListener.onInterstitialDismissed();
	}
}
