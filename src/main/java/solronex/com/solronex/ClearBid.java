/*
 * Keeps one static map from ad unit ID to AdPlacement and hands the cached placements to banner
 * and interstitial adapters. Callers first initialize the core with an activity, app ID and key,
 * then precache placements by ID. The adapter getters and target-parameter readers all look up
 * that same map. When an ID was never precached, they build adapters without a placement or return
 * empty parameters.
 */
package solronex.com.solronex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import solronex.com.solronex.internal.ActivityHolder;
import solronex.com.solronex.internal.SdkConfigManager;
import solronex.com.solronex.internal.SdkCore;
import solronex.com.solronex.sdk.ads.AdPlacement;
import solronex.com.solronex.sdk.logging.AdLog;

/**
* This class provides core methods to the Clear Bid SDK
*/
public class ClearBid {

	/**
	 * Filled only by the precache methods below. Entries are never deleted here;
	 * removeCacheAdPlacement only empties them.
	 */
	public static HashMap<String, AdPlacement> CachedAdPlacements = new HashMap<>();

	private static final String CLASS_TAG = "ClearBid";

	public static void DisableLogging(){
		AdLog.enabled = false;
	}

	public static void EnableLogging(){
		AdLog.enabled = true;
	}

	/**
	 * On a cache miss the adSize argument is dropped, because the fallback constructor takes only
	 * context and listener.
	 */
	public static CBAdapterBannerView getAdapterBannerView( Context context, final String adUnitID, String adSize, CBListener cbListener ){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			AdPlacement adObj = CachedAdPlacements.get(adUnitID);
			return new CBAdapterBannerView(context, adObj, adSize, cbListener);
		} else {
			AdLog.log(CLASS_TAG, "Adapter Banner View NOT Found - Did you precache ad unit?");
			return new CBAdapterBannerView(context, cbListener);
		}
	}

	public static CBAdapterBannerView getAdapterBannerView(Context context, final String adUnitID, CBListener cbListener){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			AdPlacement adObj = CachedAdPlacements.get(adUnitID);
			return new CBAdapterBannerView(context, adObj, cbListener);
		} else {
			AdLog.log(CLASS_TAG, "Adapter Banner View NOT Found - Did you precache ad unit?");
			return new CBAdapterBannerView(context, cbListener);
		}
	}

	/**
	 * Unlike the banner getters, this passes the ad unit ID through, and passes a null placement
	 * on a miss.
	 */
	public static CBAdapterInterstitial getAdapterInterstitialView(Context context, final String adUnitID, CBInterstitialListener listener){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			AdPlacement adObj = CachedAdPlacements.get(adUnitID);
			return new CBAdapterInterstitial(context, adUnitID, adObj, listener);
		} else {
			AdLog.log(CLASS_TAG, "Adapter Banner View NOT Found - Did you precache ad unit?");
			return new CBAdapterInterstitial(context, adUnitID, null, listener);
		}
	}

	/**
	 * Returns the placement's own map object, so caller edits change the cached placement. A key
	 * present with a null value falls through to a fresh empty map.
	 */
	public static Map<String, Object> getTargetParams(final String adUnitID){
		if (CachedAdPlacements.containsKey(adUnitID)){
			if (CachedAdPlacements.get(adUnitID) != null) {
				return CachedAdPlacements.get(adUnitID).targetParams;
			}
		}

		return new HashMap<>();
	}

	/**
	 * Joins entries as key:value pairs separated by commas, in map iteration order; for example
	 * {a=x, b=y} gives "a:x,b:y".
	 */
	public static String getTargetParamsAsString(final String adUnitID){
		if (CachedAdPlacements.containsKey(adUnitID)){
			if (CachedAdPlacements.get(adUnitID) != null) {
				Map<String, Object> tempParams = CachedAdPlacements.get(adUnitID).targetParams;

				// The early return also keeps substring from being called with end index -1 on an
				// empty output.
				if (tempParams.size() == 0){
					return "";
				}

				try {
					String output = "";

					for (String key : tempParams.keySet()){
						// A non-String value throws ClassCastException here, which is caught below
						// so the method returns an empty string.
						String value = (String) tempParams.get(key);
						output += String.format(Locale.ENGLISH, "%s:%s,", key, value);
					}

					// Cut the trailing comma
					output = output.substring(0, output.length() - 1);
					return output;
				} catch (Exception e){
					AdLog.log(CLASS_TAG, e.toString());
				}
			}
		}

		return "";
	}

	/**
	 * The activity holder is set before SdkCore.init runs. SdkCore receives the application
	 * context, while the config manager receives the activity itself.
	 */
	public static void initializeClearBidSDK(Activity foregroundActivity, final String appID, final String appKey) {
		SdkCore.activityHolder = new ActivityHolder(foregroundActivity);
		SdkCore.init(foregroundActivity.getApplicationContext(), appID, appKey);
		SdkConfigManager.getInstance().init(foregroundActivity, appID);
	}

	/**
	 * If the ID is already cached, the placement is only refreshed and the new context argument is
	 * ignored.
	 */
	public static void preCacheAdPlacement(Context foregroundActivity, String adUnitID){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			CachedAdPlacements.get(adUnitID).refresh();
		} else {
			AdLog.log(CLASS_TAG, "Precaching Ad" );
			CachedAdPlacements.put(adUnitID, new AdPlacement(foregroundActivity, adUnitID) );
		}
	}

	/**
	 * On a refresh, the passed size is ignored; the placement keeps the size it was created with.
	 */
	public static void preCacheAdPlacement(Context foregroundActivity, final String adUnitID, final int[] adSize){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			CachedAdPlacements.get(adUnitID).refresh();
		} else {
			AdLog.log(CLASS_TAG, "Precaching Ad" );
			CachedAdPlacements.put(adUnitID, new AdPlacement(foregroundActivity, adUnitID, adSize) );
		}
	}

	public static void preCacheInterstitialPlacement(Context foregroundActivity, String adUnitID){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			CachedAdPlacements.get(adUnitID).refresh();
		} else {
			AdLog.log(CLASS_TAG, "Precaching Ad" );
			// The true argument marks the placement as interstitial; the banner precache methods
			// never pass it.
			CachedAdPlacements.put(adUnitID, new AdPlacement(foregroundActivity, adUnitID, true) );
		}
	}

	public static void preCacheInterstitialPlacement(Context foregroundActivity, String adUnitID, int[] adPlacementSize){
		if (CachedAdPlacements.containsKey(adUnitID)) {
			CachedAdPlacements.get(adUnitID).refresh();
		} else {
			AdLog.log(CLASS_TAG, "Precaching Ad" );
			CachedAdPlacements.put(adUnitID, new AdPlacement(foregroundActivity, adUnitID, true, adPlacementSize) );
		}
	}

	/**
	 * Clear the cached ad and target params of an ad placement
	 */
	public static void removeCacheAdPlacement(String adUnitID) {
		// The map entry stays, so a later precache of this ID refreshes the emptied placement
		// instead of creating a new one.
		if (CachedAdPlacements.containsKey(adUnitID)){
			AdPlacement adPlacement = CachedAdPlacements.get(adUnitID);
			adPlacement.cachedAd = null;
			adPlacement.cacheTime = 0.0;
			adPlacement.targetParams = new HashMap<>();
		} else {
			AdLog.log(CLASS_TAG, "Cannot remove - ad unit not found");
		}
	}

	public static void requestLocationPermission(Activity activity){
		// Both permissions are requested if either one is missing. The result arrives in the
		// activity's permission callback with the request code below.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					14); // Permission request code

		}
	}

}
