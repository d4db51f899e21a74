/*
 * Adapts an ad SDK's interstitial to the mediation framework's custom-event interface.
 * loadInterstitial rejects Android below API 14 and initializes the SDK once per process from an
 * Activity context. It then reads pid, sid and targetParams from serverExtras, builds targeting
 * parameters and requests an ad. Callbacks reach the framework through an InterstitialAdListener
 * bound to this adapter. showInterstitial then displays the ad using the context saved while
 * loading and the network and ad fields.
 */
package com.pririlix.android.mopubadapter;

import android.app.Activity;
import android.content.Context;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.internal.util.Logging;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;

public class PririLixInterstitialAdapter extends
		CustomEventInterstitial {
	/**
	 * Static, so shared by all adapter instances; it stays false until a load receives an Activity
	 * context.
	 */
	static boolean initialized = false;
	/**
	 * Passed unchanged to displayInterstitial; this class never assigns network or ad itself.
	 */
	SDKAdNetwork network = null;
    public AdMarvelAd ad;
	private Context context;
    private AdMarvelInterstitialAds interstitialAds;

	@Override
	protected void loadInterstitial(Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras) {

		
		String pid=null, sid=null, targetParams = null;

        String logger = "PririLixMoPubAdapter : loadInterstital";


        Logging.log(logger);

        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Older versions fail at once with NETWORK_NO_FILL.
        if (sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            Logging.log("MoPub not supported for Android verdsion < 14. Current version is "+sdkVersion);
            if (customEventInterstitialListener != null) {
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
            return;
        }


		this.context = context;

		// If a load comes with a non-Activity context, initialization is tried again on later
		// loads.
		if (!initialized) {
			if (context instanceof Activity) {
                Logging.log("PririLixMoPubAdapter: Initalizing AdMarvel SDK with Adapter Version - "+AdapterInfo.VERSION);
                Map<SDKAdNetwork, String> sdkNetworkIds = new HashMap<SDKAdNetwork, String>();
                AdMarvelUtils.initialize((Activity)context, sdkNetworkIds);
				initialized = true;
			}
		}

		try {
			InterstitialAdListener listener = new InterstitialAdListener(customEventInterstitialListener,
                    this);
            if (serverExtras != null && serverExtras.size() > 0) {

                // Keys match after trimming and ignoring case, and values are trimmed.
                for (Map.Entry<String, String> entry : serverExtras.entrySet()) {
                    if (entry.getKey().trim().equalsIgnoreCase("pid")) {
                        pid = entry.getValue().trim();
                    } else if (entry.getKey().trim().equalsIgnoreCase("sid")) {
                        sid = entry.getValue().trim();
                    } else if (entry.getKey().trim().equalsIgnoreCase("targetParams")) {
                        targetParams = entry.getValue().trim();
                    }
                }

            }

            // A missing or blank pid or sid fails the load without requesting an ad.
            if ((pid == null || pid.length() == 0) || (sid == null || sid.length() == 0)) {
                customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
            } else {
                Map<String, Object> targetParamsMap = generateTargetParams(localExtras, targetParams);
                // Create an instance of interstitial ad object
                interstitialAds = new AdMarvelInterstitialAds(context,
                        0, 7499117, 65280, 0);

                // Add the listener to the ad object
                interstitialAds.setListener(listener);

                // Enable the ad to redirect when it is clicked.
                interstitialAds.setEnableClickRedirect(true);

                //Request a new interstitial ad. sid and pid are mandatory parameters.
                interstitialAds.requestNewInterstitialAd(context, targetParamsMap, pid, sid);
            }
		} catch (Exception e) {
			// Exceptions during setup are only printed, and no failure callback is sent.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onInvalidate() {

        Logging.log("PririLixMoPubAdapter: onInvalidate");

	}

	/**
	 * Parses key:value pairs split by '|', so "age:30|gender:m" gives {age=30, gender=m}. A pair
	 * with more than one colon or an empty side, such as "a:b:c" or ":x", is dropped. A map under
	 * OMW_TargetParams in localExtras is merged in afterwards and overrides matching keys.
	 */
	private Map<String, Object> generateTargetParams(Map<String, Object> localExtras, String targetParamsString) {

        String logger = "PririLixMoPubAdapter : generateTargetParams";

        Logging.log(logger);

		Map<String, Object> targetParamsMap = new HashMap<String, Object>();

        if (targetParamsString != null && targetParamsString.length() > 0) {

            String[] strArr = targetParamsString.split("\\|");

            if (strArr != null && strArr.length > 0) {
                for (int i = 0; i < strArr.length; i++) {
                    String[] strSubArr = strArr[i].split("\\:");
                    if (strSubArr != null && strSubArr.length == 2 && strSubArr[0].length() > 0 && strSubArr[1].length() > 0) {
                        targetParamsMap.put(strSubArr[0], strSubArr[1]);
                    }
                }
            }
        }

        if (localExtras != null && localExtras.size() > 0) {
            try {
                Object extraTargetParams = localExtras.get("OMW_TargetParams");
                // If the value is not a Map, the ClassCastException is caught below, leaving only
                // the parsed string pairs.
                if (extraTargetParams != null && ((Map<String, Object>) extraTargetParams).size() > 0) {
                    targetParamsMap.putAll((Map<String, Object>) extraTargetParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



		return targetParamsMap;
	}

    @Override
    protected void showInterstitial() {

        Logging.log("PririLixMoPubAdapter: showInterstitial");

        //To display the ad in the interstitial view use displayInterstitial method.
        if (context != null && context instanceof Activity) {
            Logging.log("PririLixMoPubAdapter: Displaying Interstitial Ad");
            interstitialAds.displayInterstitial((Activity) context, network, ad);
        }

    }
}
