// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.sdk.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import solronex.com.solronex.sdk.network.AdFetcher;

/** A precached ad unit: the last response fetched for it, its bid and its targeting. */
public class AdPlacement {

    public String adUnit;
    public String adResponse = null;
    public double bid = 0;
    public Object cachedAd = null;
    public double cacheTime = 0.0;
    public Map<String, Object> targetParams = new HashMap<>();

    private final Context context;
    private final boolean interstitial;

    public AdPlacement(Context context, String adUnit) {
        this(context, adUnit, false, null);
    }

    public AdPlacement(Context context, String adUnit, int[] adSize) {
        this(context, adUnit, false, adSize);
    }

    public AdPlacement(Context context, String adUnit, boolean interstitial) {
        this(context, adUnit, interstitial, null);
    }

    public AdPlacement(Context context, String adUnit, boolean interstitial, int[] adSize) {
        this.context = context;
        this.adUnit = adUnit;
        this.interstitial = interstitial;
        refresh();
    }

    public void refresh() {
        new AdFetcher(context, adUnit, interstitial) {
            @Override
            public void onAdResponse(String response) {
                adResponse = response;
                cacheTime = System.currentTimeMillis();
            }
        };
    }
}
