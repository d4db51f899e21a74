/*
 * Adapts the Verve AdView to a Google mediation banner slot. A request reads the Verve extras from
 * the bundle, picks the Verve size matching the slot, builds an AdView with this object as every
 * listener, and starts the load. Load results come back through the AdListener callbacks and are
 * forwarded to the Google banner listener. Activity pause, resume and destroy arrive through the
 * context, which must be a VerveAdHandler. destroyBanner clears all three references, after which
 * the forwarding callbacks stay silent.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

public class VerveCustomEventBanner extends VerveMediationBase implements CustomEventBanner, AdClickedListener,
		AdListener, MRAIDListener, OnLeaveApplicationListener, VerveActivityListener {

	private CustomEventBannerListener bannerListener;
	private AdView adView;
	private VerveAdHandler adHandler;
	/**
	 * True until the MRAID state leaves DEFAULT and LOADING, so only the first move away from the
	 * default state is reported as a click.
	 */
	private boolean isAtDefaultState = true;
	
	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener customEventBannerListener,
			String serverParameter, AdSize size, MediationAdRequest mediationAdRequest, Bundle extras) {
		if (extras == null) {
			Log.e("Verve ads", "Bundle is null!");
			customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		// Lets getParcelable find the DFPExtras class when it unmarshals the entry stored under
		// this key.
		extras.setClassLoader(DFPExtras.class.getClassLoader());
		DFPExtras verveExtras = (DFPExtras) extras.getParcelable("Verve Ad Network");
		try {
			validateContext(context);
			validateExtras(verveExtras);
		} catch (IllegalArgumentException e) {
			Log.e("Verve ads", e.getMessage());
			throw e;
		}

		if (verveExtras != null) {
			if (TextUtils.isEmpty(serverParameter)) {
				Log.w("Verve ads", "VerveCustomEventBanner - Server parameter is empty, using partner keyword from DfpExtras.");
				serverParameter = Utils.getPartnerKeyword(context, "VerveCustomEventBanner", verveExtras);
				// With no keyword from either source the request fails at once with error code 0.
				if (TextUtils.isEmpty(serverParameter)) {
					customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
					return;
				}
			}
			
			com.garrotor.advert.AdSize verveAdSize;
			// Only exact width and height matches are accepted. Google's leaderboard maps to
			// Verve's TABLET_BANNER, and any other size fails with the internal error code.
			if (sizesMatch(size, AdSize.MEDIUM_RECTANGLE)) {
				verveAdSize = com.garrotor.advert.AdSize.MEDIUM_RECTANGLE;
			} else if (sizesMatch(size, AdSize.LEADERBOARD)) {
				verveAdSize = com.garrotor.advert.AdSize.TABLET_BANNER;;
			} else if (sizesMatch(size, AdSize.BANNER)) {
				verveAdSize = com.garrotor.advert.AdSize.BANNER;;
			} else {
				Logger.log("Google mediation: banner - not supported size " + size.toString() );
				customEventBannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
				return;
			}

			bannerListener = customEventBannerListener;
			// The cast throws ClassCastException if the hosting context does not implement
			// VerveAdHandler.
			adHandler = (VerveAdHandler)context;
			adHandler.setActivityListener(this);//listen activity events (onPause, onResume, onDestroy)
			adView = new AdView(context);
			adView.setAdKeyword(serverParameter);
			adView.setAdSize(verveAdSize);
			adView.setAdListener(this);
			adView.setAdClickedListener(this);//listen ad clicks
			adView.setMraidListener(this);//listen MRAID state changes
			adView.setOnLeaveAppListener(this);//listen leaveApplication
			adView.requestAd(verveExtras.getAdRequest());
		}
	}
	
	private boolean sizesMatch(AdSize adSize, AdSize compareWith) {
		return adSize.getWidth() == compareWith.getWidth() && adSize.getHeight() == compareWith.getHeight();
	}

	@Override
	public void onResume() {
		if (adView != null) {
			adView.onResume();
		}
	}

	@Override
	public void onDestroy() {
		destroyBanner();
	}
	
	@Override
	public void onPause() {
		if (adView != null) {
			adView.onPause();
		}
	}
	
	/**
	 * Cancels any pending load and unhooks this object from both the AdView and the activity
	 * handler. A second call finds the fields already null and only logs.
	 */
	public void destroyBanner() {
		Logger.log("Google mediation: destroy banner");
		if (adView != null) {
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}

		if (adHandler != null) {
			adHandler.setActivityListener(null);
			adHandler = null;
		}

		bannerListener = null;
	}

	/**
	 * The adView check keeps load results from reaching Google after destroyBanner has run.
	 */
	@Override
	public void onAdError(AdError error) {
		if (bannerListener != null && adView != null) {
			bannerListener.onAdFailedToLoad(Utils.getErrorCode(error));//map to a Google error code
		}
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
		if (bannerListener != null && adView != null) {
			bannerListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
		if (bannerListener != null && adView != null) {
			bannerListener.onAdLoaded(adView);//show banner
		}
	}

	@Override
	public void onAdPageFinished() {
		
	}

	@Override
	public boolean onAdClicked(Ad ad, Uri returnUrl) {
		reportBannerClick();
		return false;
	}

	/**
	 * Reports a click to the mediation listener
	 */
	private void reportBannerClick() {
		if (bannerListener != null) {
			Logger.log("Google mediation: report banner click");
			bannerListener.onAdClicked();
		}
	}


	/**
	 * Example: DEFAULT to EXPANDED reports one click and clears the flag; EXPANDED to RESIZED
	 * reports nothing; returning to DEFAULT sets the flag again, so the next expansion counts as
	 * another click.
	 */
	@Override
	public void onStateChange(MRAIDState state) {
		// Leaving the default state (e.g. expanding) is reported as a click
		if (isAtDefaultState && state != MRAIDState.DEFAULT && state != MRAIDState.LOADING) {
			reportBannerClick();
			isAtDefaultState = false;
		} else if (!isAtDefaultState && (state == MRAIDState.DEFAULT || state == MRAIDState.LOADING)){
			isAtDefaultState = true;
		}
	}

	@Override
	public void onClose(MRAIDState state) {
				
	}

	@Override
	public void onLeaveApplication() {
		if (bannerListener != null) {
			Logger.log("Google mediation: banner - onLeaveApplication()");
			bannerListener.onAdLeftApplication();
		}
	}
}
