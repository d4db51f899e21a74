/*
 * Adapts the Verve InterstitialAd to a Google mediation interstitial. A request reads the Verve
 * extras, picks a phone or tablet fullscreen size, and starts loading with this object as the ad,
 * MRAID and leave-app listener. Load results are forwarded to the Google listener, and
 * showInterstitial then displays the ad and reports it opened. Closing the ad reports the
 * dismissal and tears everything down, so a new requestInterstitialAd is needed before showing
 * again.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

public class VerveCustomEventInterstitial extends VerveMediationBase implements CustomEventInterstitial,
		InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {

	/**
	 * Null before a request and after destroyInterstitial; every forwarding callback checks it.
	 */
	private CustomEventInterstitialListener listener;
	private InterstitialAd interstitialAd;
	
	@Override
	public void requestInterstitialAd(Context context,
			CustomEventInterstitialListener customEventInterstitialListener,
			String serverParameter, MediationAdRequest mediationAdRequest, Bundle extras) {
		
		if (extras == null) {
			Log.e("Verve ads", "Bundle is null!");
			customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		// Lets getParcelable resolve the DFPExtras class stored under this key.
		extras.setClassLoader(DFPExtras.class.getClassLoader());
		DFPExtras verveExtras = (DFPExtras) extras.getParcelable("Verve Ad Network");
		try {
			// Unlike the banner request, only the extras are validated here, not the context; any
			// failure is logged and rethrown.
			validateExtras(verveExtras);
		} catch (IllegalArgumentException e) {
			Log.e("Verve ads", e.getMessage());
			throw e;
		}

		if (verveExtras != null) {
			if (TextUtils.isEmpty(serverParameter)) {
				Log.w("Verve ads", "VerveCustomEventInterstitial - Server parameter is empty, using partner keyword from DfpExtras.");
				serverParameter = Utils.getPartnerKeyword(context, "VerveCustomEventInterstitial", verveExtras);
				// With no keyword from either source the request fails at once with error code 0.
				if (TextUtils.isEmpty(serverParameter)) {
					customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
					return;
				}
			}

			//Pick the fullscreen size by device type
			FullscreenAdSize verveFullscreenAdSize = Utils.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

			listener = customEventInterstitialListener;
			interstitialAd = new InterstitialAd(context);
			interstitialAd.setAdKeyword(serverParameter);
			interstitialAd.setInterstitialAdSize(verveFullscreenAdSize);
			interstitialAd.setInterstitialAdListener(this);
			interstitialAd.setMraidListener(this);//listen MRAID state changes
			interstitialAd.setOnLeaveAppListener(this);//listen leave Application
			interstitialAd.requestAd(verveExtras.getAdRequest());
		}
	}

	/**
	 * Does nothing if no ad exists or it is not yet ready, and in that case Google gets no opened
	 * callback.
	 */
	@Override
	public void showInterstitial() {
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			if (listener != null) {
				Logger.log("Google mediation: interstitial onPresentScreen()");
				listener.onAdOpened();
			}
		}
	}

	/**
	 * Releases the ad through cleanUp and drops the listener, after which later callbacks from the
	 * ad are ignored.
	 */
	public void destroyInterstitial() {
		Logger.log("Google mediation: destroy interstitial ad");
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			interstitialAd = null;
		}

		listener = null;
	}

	@Override
	public void onAdReady() {
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	@Override
	public void onAdFailed(AdError error) {
		if (listener != null) {
			listener.onAdFailedToLoad(Utils.getErrorCode(error));//map to a Google error code
		}
	}

	@Override
	public void onNoAdReturned() {
		if (listener != null) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	@Override
	public void onStateChange(MRAIDState state) {
	}

	/**
	 * The closed callback goes out before cleanup, because destroyInterstitial clears the
	 * listener.
	 */
	@Override
	public void onClose(MRAIDState state) {
		if (listener != null) {
			Logger.log("Google mediation: interstitial onDismissScreen()");
			listener.onAdClosed();
		}

		destroyInterstitial();
	}

	@Override
	public void onLeaveApplication() {
		if (listener != null) {
			Logger.log("Google mediation: interstitial onLeaveApplication()");
			listener.onAdLeftApplication();
		}
	}

	@Override
	public void onDestroy() {
		destroyInterstitial();
	}	
	
	/**
	 * Pause and resume are only logged; the interstitial ad is not told about them.
	 */
	@Override
	public void onPause() {
		Logger.log("Google mediation: interstitial onPause()");
	}

	@Override
	public void onResume() {
		Logger.log("Google mediation: interstitial onResume()");
	}
}
