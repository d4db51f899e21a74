package com.bridatra.touiteur;

import android.app.Activity;
import android.widget.TextView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.ads.MaxAdView;
import com.bridatra.preferences.FontScale;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Asks for the banner of an activity: AppLovin's MAX view, carrying Amazon's bid or its error once
 * they are known, or AdMob when MAX has failed (fallback).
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
}
