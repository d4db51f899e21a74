/*
 * Adapts a MoPub custom banner event to an AdMarvel banner. loadBanner checks the OS level,
 * initializes the AdMarvel SDK once per static flag from an Activity context, and reads the
 * partner and site ids plus optional targeting from the server extras. It then requests an ad
 * whose callbacks pass through an AdMarvelBannerListener wrapping the MoPub listener. Targeting
 * merges a pipe-separated server string with a map from the local extras, and onInvalidate
 * detaches and destroys the view.
 */
package com.pririlix.android.mopubadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdSize;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PririLixBannerAdapter extends CustomEventBanner{

	private AdMarvelView adView;
	private Context context;
	/**
	 * Shared by all instances. It is set only after initializing from an Activity, so a call with
	 * any other context leaves it false and a later call tries again.
	 */
	static boolean sdkInitialized = false;
	
	@Override
	public void loadBanner(Context context,
			CustomEventBannerListener customEventBannerListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {
		
		Logging.log("PririLixBannerAdapter - loadBanner");
		int androidOSVersion = android.os.Build.VERSION.SDK_INT;
		// Below API 14, the request fails at once with no fill.
		if (androidOSVersion < 14) {
			Logging.log("MoPub not supported for Android verdsion < 14. Current version is " + androidOSVersion);
			if (customEventBannerListener!=null) {
				customEventBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
			return;
		}
		
		this.context = context;
		
		if (!sdkInitialized) {
			// Initialization needs an Activity. With any other context it is skipped, but the ad
			// request below still goes ahead.
			if (this.context instanceof Activity) {
				Logging.log("PririLixBannerAdapter: Initalizing AdMarvel SDK with Adapter Version - " + AdapterInfo.VERSION);
				HashMap<AdMarvelUtils.SDKAdNetwork, String> sdkAdnetworKeys = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelUtils.initialize((Activity) this.context, sdkAdnetworKeys);
				sdkInitialized = true;
			}
		}
		
		
		try {
			if (customEventBannerListener!=null && this.context != null) {
				Map<String, Object> targetParameters = null;
				String partnerId = null;
				String siteId = null;
				String targetParams = null;
				
				// Keys are matched after trimming and without regard to case, so " PID " counts as
				// pid. If two keys match the same name, the value visited last wins.
				if (serverExtras != null && serverExtras.size() > 0) {
					Iterator<Map.Entry<String, String>> serverExtrasIterator = serverExtras.entrySet().iterator();
					while (serverExtrasIterator.hasNext()) {
						Map.Entry<String, String> entry = serverExtrasIterator.next();
						if (entry.getKey().trim().equalsIgnoreCase("pid")) {
							partnerId = entry.getValue().trim();
						} else if (entry.getKey().trim().equalsIgnoreCase("sid")) {
							siteId = entry.getValue().trim();
						} else if (entry.getKey().trim().equalsIgnoreCase("targetParams")) {
							// e.g. age:26|gender:Male|ethnicity:Caucasian
							targetParams = entry.getValue().trim();
						}
					}
				}
				
				// Both ids are required. If either is missing or empty, the adapter reports no
				// fill and creates no view.
				if (partnerId == null || partnerId.length() == 0 || siteId == null || siteId.length() == 0 ) {
					customEventBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
					return;
				}
				
				targetParameters = generateTargetParams(localExtras, targetParams);
				AdMarvelBannerListener adMarvelBannerListener = new AdMarvelBannerListener(customEventBannerListener);
				adView = new AdMarvelView(this.context, AdSize.HEIGHT_AUTO);
				adView.setListener(adMarvelBannerListener);
				adView.setEnableClickRedirect(true);
				adView.requestNewAd(targetParameters, partnerId, siteId);
			}
		} catch (Exception e) {
			// Any exception raised in this block is printed and is not passed on to the listener.
			e.printStackTrace();
		}
		
	}

	@Override
	public void onInvalidate() {
		Logging.log("PririLixBannerAdapter - onInvalidate");
		// The listener is detached before the view is destroyed, and both the view and the context
		// references are dropped.
		if (adView != null) {
			adView.setListener(null);
			adView.destroy();
			adView = null;
		}
		context = null;
	}
	
	private static Map<String, Object> generateTargetParams(Map<String, Object> localExtras, String targetparams) {
		Logging.log("PririLixBannerAdapter - generateTargetParams");
		Map<String, Object> targetParameters = new HashMap<String, Object>();
		
		if (targetparams != null && targetparams.length() > 0) {
			// e.g. age:26|gender:Male|ethnicity:Caucasian
			String[] tps = targetparams.split("\\|");
			if (tps != null && tps.length > 0) {
				for (int i = 0; i < tps.length; i++) {
					// Each pair must split on the colon into exactly two non-empty parts. For
					// example, "age:26|gender|a:b:c" keeps only age=26.
					String tp[] = tps[i].split("\\:");
					if (tp != null && tp.length == 2 && tp[0].length() > 0 && tp[1].length() > 0) {
						targetParameters.put(tp[0], tp[1]);
					}
				}
			} 
		}
		
		if (localExtras!= null && localExtras.size() > 0) {
			try {
				// Entries from the OMW_TargetParams map are added after the server string, so they
				// override keys with the same name. A value that is not a Map throws a
				// ClassCastException, which is caught and printed, leaving only the server
				// targeting.
				Object extraTargetParams = localExtras.get("OMW_TargetParams");
				if (extraTargetParams!=null && ((Map<String, Object>) extraTargetParams).size() > 0) {
					targetParameters.putAll((Map<String, Object>) extraTargetParams);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return targetParameters;
	}
}
