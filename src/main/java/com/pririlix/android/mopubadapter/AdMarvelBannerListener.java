/*
 * Adapts AdMarvel banner callbacks to the MoPub custom-event banner listener given at
 * construction, logging each one. Receiving becomes loaded, failing becomes failed, and click,
 * expand and close become clicked, expanded and collapsed.
 */
package com.pririlix.android.mopubadapter;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;

/**
 * Forwards the AdMarvel banner's events to MoPub's banner listener.
 */
class AdMarvelBannerListener implements AdMarvelView.AdMarvelViewListener {

	private final CustomEventBannerListener customEventBannerListener;

	AdMarvelBannerListener(CustomEventBannerListener customEventBannerListener) {
		this.customEventBannerListener = customEventBannerListener;
	}

	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		Logging.log("PririLixBannerAdapter - onReceiveAd");
		// The AdMarvel view itself is handed to MoPub as the banner to display.
		customEventBannerListener.onBannerLoaded(adMarvelView);
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode) {
		Logging.log("PririLixBannerAdapter - onFailedToReceiveAd: " + errorCode);
		// The AdMarvel error code is only logged; MoPub is told NETWORK_NO_FILL whatever the code
		// is.
		customEventBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
	}

	@Override
	public void onClickAd(AdMarvelView adMarvelView, String url) {
		Logging.log("PririLixBannerAdapter - onClickAd");
		customEventBannerListener.onBannerClicked();
	}

	@Override
	public void onExpand(AdMarvelView adMarvelView) {
		Logging.log("PririLixBannerAdapter - onExpand");
		customEventBannerListener.onBannerExpanded();
	}

	@Override
	public void onClose(AdMarvelView adMarvelView) {
		Logging.log("PririLixBannerAdapter - onClose");
		customEventBannerListener.onBannerCollapsed();
	}
}
