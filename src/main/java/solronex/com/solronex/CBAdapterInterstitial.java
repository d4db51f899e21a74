/*
 * Holds one interstitial ad response and opens CBInterstitialActivity to show it. The constructor
 * reads the keys from private preferences and then either takes the response from the placement or
 * calls load. load fetches a response for the ad unit and marks the ad ready only when the
 * markup's HTML is not empty, telling the listener whether it loaded or failed. show registers the
 * listener with an InterstitialEventTracker and passes the unit, request id, keys and HTML to the
 * activity as Intent extras.
 */
package solronex.com.solronex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import solronex.com.solronex.sdk.logging.AdLog;
import solronex.com.solronex.sdk.network.AdFetcher;
import solronex.com.solronex.sdk.ads.AdMarkup;
import solronex.com.solronex.sdk.ads.AdPlacement;
import solronex.com.solronex.sdk.InterstitialEventTracker;

public class CBAdapterInterstitial {

	private final String CLASS_TAG = "ClearBid";
	private String mAdUnit;
	private Context mParentContext;
	private CBInterstitialListener mCBInterstitialListener;
	private String mAdResponse;
	private boolean mIsReady;
	private String mApiKey;
	private String mSecretKey;
	public double CurrentBid;
	private SharedPreferences mSecureSharedPreferences;

	public CBAdapterInterstitial(Context parentContext, String adUnit, AdPlacement ad, CBInterstitialListener listener) {
		mAdUnit = "test_ad_placement_id";
		mIsReady = false;
		CurrentBid = 0;

		// A null listener makes the constructor return before it stores the context, listener or
		// keys, and no ad is loaded.
		if (listener == null) {
			AdLog.log(CLASS_TAG, "Listener is null. Please pass in valid listener for adapter to work.");
			return;
		}
		mAdUnit = adUnit;
		mParentContext = parentContext;
		mCBInterstitialListener = listener;

		mSecureSharedPreferences = mParentContext.getSharedPreferences(
				"com.cintric.android.preferences.6f7e03d978626872b2d0d23c54a6ecb4", mParentContext.MODE_PRIVATE);
		mApiKey = mSecureSharedPreferences.getString(
				"com.cintric.API_KEY", "");
		mSecretKey = mSecureSharedPreferences.getString(
				"com.cintric.SECRET_KEY", "");
		// A placement response is accepted without checking its HTML, unlike a fetched one.
		if (ad != null && ad.adResponse != null && !ad.adResponse.isEmpty()) {
			mAdResponse = ad.adResponse;
			CurrentBid = ad.bid;
			mIsReady = true;
		} else {
			load();
		}
	}
	
	public boolean IsReady() {
		return mIsReady;
	}

	public void load() {
		new AdFetcher(mParentContext, mAdUnit, true) {
			@Override
			public void onAdResponse(String adResponse) {
				AdLog.log(CLASS_TAG, adResponse);
				AdMarkup mraidAdMarkup = new AdMarkup(adResponse);
				// A fetched response is stored and marks the ad ready only if its HTML is not
				// empty.
				if (mraidAdMarkup.getHtml() != null && !mraidAdMarkup.getHtml().isEmpty()) {
					mAdResponse = adResponse;
					mIsReady = true;
					mCBInterstitialListener.onInterstitialLoaded();
				} else {
					mCBInterstitialListener.onInterstitialFailed();
				}
				
			}
		};

	}
	
	/**
	 * Affects later load and show calls, not a response that is already held.
	 */
	public void setAdUnit(String adUnit) {
		mAdUnit = adUnit;
	}
	
	public void show() {
		// mIsReady is never reset after showing in this code, so show can be called again with the
		// same response.
		if (mIsReady == true) {
			Log.d(CLASS_TAG, "Showing interstitial");

			InterstitialEventTracker interstitialEventTracker = new InterstitialEventTracker();
			interstitialEventTracker.register(mAdUnit, mCBInterstitialListener);
			
			// The markup is parsed again from the stored response on every show.
			AdMarkup mraidAdMarkup = new AdMarkup(mAdResponse);

	        Intent interstitialIntent = new Intent(mParentContext, CBInterstitialActivity.class);
	       
	        interstitialIntent.putExtra("adUnit", mAdUnit);
	        interstitialIntent.putExtra("requestId", mraidAdMarkup.getRequestId());
	        interstitialIntent.putExtra("apiKey", mApiKey);
	        interstitialIntent.putExtra("secretKey", mSecretKey);
	        interstitialIntent.putExtra("html", mraidAdMarkup.getHtml());
	        Log.d(CLASS_TAG, "about to start activity");
	        mParentContext.startActivity(interstitialIntent);

		} else {
			AdLog.log(CLASS_TAG, "Interstitial has not finished loading. Please use onInterstitialLoaded event to know when loading is complete, or check using the IsReady() function.");
		}
	}
}
