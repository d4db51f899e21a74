package com.garrotor.advert;

import android.content.Context;

import com.garrotor.advert.internal.Activities;
import com.garrotor.advert.internal.InterstitialAdActivity;

/**
 * A fullscreen ad. {@link #requestAd(AdRequest)} loads it from the ad server (as an
 * {@link AdView} loads a banner); once {@link InterstitialAdListener#onAdReady()} was told,
 * {@link #display()} shows it on its own screen until it is closed (told through the
 * {@link MRAIDListener}).
 */
public class InterstitialAd implements Ad {

	private final Context context;
	private final AdView adView;
	private InterstitialAdListener interstitialAdListener;
	/**
	 * Set only by onAdLoaded; cleared by a new request, by display and by cleanUp, so each load is
	 * shown at most once.
	 */
	private boolean adReady = false;

	public InterstitialAd(Context context) {
		this.context = context;
		this.adView = new AdView(context);
		this.adView.fullscreenAdSize = FullscreenAdSize.PHONE;
		// Each callback is dropped while no InterstitialAdListener is set, so set the listener
		// before requestAd to hear the outcome.
		this.adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded(AdResponse adResponse) {
				adReady = true;
				if (interstitialAdListener != null) {
					interstitialAdListener.onAdReady();
				}
			}

			@Override
			public void onAdError(AdError adError) {
				if (interstitialAdListener != null) {
					interstitialAdListener.onAdFailed(adError);
				}
			}

			@Override
			public void onNoAdReturned(AdResponse adResponse) {
				if (interstitialAdListener != null) {
					interstitialAdListener.onNoAdReturned();
				}
			}

			@Override
			public void onAdPageFinished() {
			}
		});
	}

	public void setAdKeyword(String adKeyword) {
		adView.setAdKeyword(adKeyword);
	}

	public void setInterstitialAdSize(FullscreenAdSize fullscreenAdSize) {
		// A null size is ignored and the current size kept.
		if (fullscreenAdSize != null) {
			adView.fullscreenAdSize = fullscreenAdSize;
		}
	}

	public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
		this.interstitialAdListener = interstitialAdListener;
	}

	public void setMraidListener(MRAIDListener mraidListener) {
		adView.setMraidListener(mraidListener);
	}

	public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
		adView.setOnLeaveAppListener(onLeaveAppListener);
	}

	public void setAdClickedListener(AdClickedListener adClickedListener) {
		adView.setAdClickedListener(adClickedListener);
	}

	@Override
	public void requestAd(AdRequest adRequest) {
		// Cleared before the request so display() does nothing while the new ad loads.
		adReady = false;
		adView.requestAd(adRequest);
	}

	@Override
	public void cancelAdRequest() {
		adView.cancelAdRequest();
	}

	public boolean isAdReady() {
		return adReady;
	}

	/**
	 * Shows the loaded ad on its own screen; does nothing before the ad is ready. An ad is shown
	 * once.
	 */
	public void display() {
		if (!adReady) {
			return;
		}
		// Cleared before the screen starts so a second display() for the same load does nothing.
		adReady = false;
		// The last argument is true only for a non-Activity context, which Android cannot start a
		// screen from without a new task.
		context.startActivity(AdActivity.createIntent(context, Activities.INTERSTITIAL_AD_ACTIVITY,
				new InterstitialAdActivity.InterstitialAdActivityData(adView), !(context instanceof android.app.Activity)));
	}

	/**
	 * Cancels the request and destroys the ad.
	 */
	public void cleanUp() {
		adReady = false;
		adView.destroy();
	}
}
