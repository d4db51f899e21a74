package com.bridatra.touiteur;

import android.app.Activity;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.ads.MaxAdView;
import com.bridatra.preferences.FontScale;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubView;

import solronex.com.solronex.ClearBid;

/**
 * Asks for the banner of an activity: AppLovin's MAX view, carrying Amazon's bid or its error once
 * they are known, or AdMob when MAX has failed (fallback). For ActivityWithAds: MoPub (with the
 * ClearBid header bidding placement), Verve and AdMob, one after the other in the order of their
 * positions.
 */
final class AdMarvelManager {

	private AdMarvelManager() {
	}

	/**
	 * The ad settings handed by the check-in.
	 */
	enum CheckinSetting implements FontScale.PreferenceKey {
		adRefreshInterval(60); // seconds between two banner requests

		private final Object defaultValue;

		CheckinSetting(int defaultValue) {
			this.defaultValue = defaultValue;
		}

		private static final FontScale<CheckinSetting> store = new FontScale<CheckinSetting>(Touiteur.appContext, "CheckinSettings", new FontScale.KeyResolver<CheckinSetting>() {
			@Override
			public CheckinSetting fromName(String name) {
				for (CheckinSetting setting : CheckinSetting.values())
					if (setting.name().equals(name))
						return setting;
				return null;
			}
		});

		static FontScale<CheckinSetting> getStore() {
			return store;
		}

		@Override
		public String getKey() {
			return name();
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getDefaultValue() {
			return (T) defaultValue;
		}
	}

	/**
	 * @return true when the networks are asked one after the other in the order of their
	 * positions, as the mediation type setting says
	 */
	static boolean isWaterfallMediation() {
		return HiddenPrefKey.preferences().getInt(HiddenPrefKey.AdMediationType) == 1;
	}

	static void requestAds(MaxAdView maxAdView, AdView adMobView, Activity activity, boolean adFallback, TextView adDebugText,
			String keywords, DTBAdResponse amazonResponse, AdError amazonError) {
		if (adFallback) {
			if (adMobView != null) {
				if (adDebugText != null) adDebugText.setText("AdMob");
				adMobView.loadAd(new AdRequest.Builder().build());
			}
		} else if (maxAdView != null) {
			if (adDebugText != null) adDebugText.setText(keywords != null ? "MAX " + keywords : "MAX");
			if (amazonResponse != null)
				maxAdView.setLocalExtraParameter("amazon_ad_response", amazonResponse);
			else if (amazonError != null)
				maxAdView.setLocalExtraParameter("amazon_ad_error", amazonError);
			maxAdView.loadAd();
		}
	}

	/** The ClearBid placement bidding on the MoPub banner. */
	static final String HEADER_BIDDING_PLACEMENT = "plume_android_320x50_banner";

	/** Position of the network asked last by {@link #requestAd}, -1 before the first request. */
	private static int lastPosition = -1;

	/**
	 * A header bidding session is open: the banner placement is precached so that its bid is known
	 * when MoPub asks for the banner.
	 */
	static void registerHeaderBiddingAd(Activity activity) {
		ClearBid.preCacheAdPlacement(activity.getApplicationContext(), HEADER_BIDDING_PLACEMENT);
	}

	/**
	 * Asks one network for the banner of an ActivityWithAds. A new round starts with the network at
	 * the first position; after a failure (adFailed) the network at the next position is asked, back
	 * to the first after the last. A negative position leaves its network out.
	 */
	static void requestAd(MoPubView moPubView, com.garrotor.advert.AdView verveView, AdView adMobView, Activity activity, boolean adFailed, TextView adsDebugView) {
		int moPubPos = HiddenPrefKey.preferences().getInt(HiddenPrefKey.AdmarvelPos);
		int vervePos = HiddenPrefKey.preferences().getInt(HiddenPrefKey.VervePos);
		int adMobPos = HiddenPrefKey.preferences().getInt(HiddenPrefKey.AdMobPosition);
		int lastPos = Math.max(moPubPos, Math.max(vervePos, adMobPos));
		if (lastPos < 0)
			return;

		int position = adFailed && lastPosition >= 0 ? lastPosition + 1 : 0;
		for (int i = 0; i <= lastPos; i++, position++) {
			if (position > lastPos)
				position = 0;
			if (position == moPubPos && moPubView != null) {
				lastPosition = position;
				if (adsDebugView != null) adsDebugView.append("\nMoPub");
				moPubView.loadAd();
				return;
			}
			if (position == vervePos && verveView != null) {
				lastPosition = position;
				if (adsDebugView != null) adsDebugView.append("\nVerve");
				verveView.requestAd(new com.garrotor.advert.AdRequest());
				return;
			}
			if (position == adMobPos && adMobView != null) {
				lastPosition = position;
				if (adsDebugView != null) adsDebugView.append("\nAdMob");
				adMobView.loadAd(new AdRequest.Builder().build());
				return;
			}
		}
	}
}
