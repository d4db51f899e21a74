package com.bridatra.touiteur.ads;

import android.app.Activity;
import android.content.Context;

import com.admarvel.android.ads.omwsdkconnector.OMWCustomBanner;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomBannerListener;
import com.bridatra.touiteur.log.TouiteurLog;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;

import java.util.Map;

public class MopubSDKConnector implements OMWCustomBanner{

    /**
     * One view is shared by every connector instance because the field is static; it lives until
     * onDestroy clears it.
     */
    private static MoPubView moPubView;

    /**
     * Requests a MoPub banner, creating the shared {@link MoPubView} on first use.
     * @param context must be an Activity
     * @param listener for propagating the Ad request or banner events
     * @param serverParameter not used
     * @param localParameter passed to the MoPub view as local extras when not null
     */
	@Override
	public void requestBannerAd(Context context, OMWCustomBannerListener listener, Map<String, String> serverParameter, Map<String, Object> localParameter) {
		TouiteurLog.d(MopubSDKConnector.class, "Request MoPub Ad");
		// Without a listener nothing can be told of the failure, so the request is only logged.
		if (context == null || listener == null) {
			TouiteurLog.e(MopubSDKConnector.class, "MoPub request listener for new Ad is not found: context = " + context + ", bannerListener: " + listener);
			if (listener != null) {
				listener.onBannerAdFailedToLoad(205);
			} else {
				TouiteurLog.e(MopubSDKConnector.class, "MoPub Banner Ad listener not found");
			}
		} else if (!(context instanceof Activity)) {
			TouiteurLog.e(MopubSDKConnector.class, "MoPub Ad request failed. Activity context is required");
			listener.onBannerAdFailedToLoad(205);
		} else try {
			// The ad unit is set only when the view is created; the listener is set on every request,
			// so events go to the latest caller's listener.
			if (moPubView == null) {
				moPubView = new MoPubView(context);
				moPubView.setAutorefreshEnabled(false);
				moPubView.setAutorefreshEnabled(false);
				moPubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			}
			BannerAdListener bannerAdListener = new MoPubAdListener(listener);
			moPubView.setBannerAdListener(bannerAdListener);
			// When null, the extras set by an earlier request stay on the shared view.
			if (localParameter != null) {
				moPubView.setLocalExtras(localParameter);
			}
			moPubView.loadAd();
		} catch (Exception e) {
			// Any exception while building or loading is reported to the listener with the same
			// code 205 as the other failures.
			TouiteurLog.e(MopubSDKConnector.class, "Can't load MoPub Ad : " + e.getMessage(), e);
			listener.onBannerAdFailedToLoad(205);
		}
	}

	@Override
	public void onPause() {  }

	@Override
	public void onResume() {   }

	@Override
	public void onDestroy() {
		// Clearing the listener before destroy stops callbacks from reaching the old OMW listener;
		// nulling the field lets the next request build a fresh view.
		if ( moPubView != null ) {
			moPubView.setBannerAdListener(null);
			moPubView.destroy();
			moPubView = null;
		}
	}

    /**
     * Always reports the MoPub network as enabled.
     */
	@Override
	public boolean isAdNetworkDisabled() {     
		return false;
	}

}
