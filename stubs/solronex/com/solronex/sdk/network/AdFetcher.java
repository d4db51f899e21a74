// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.sdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Asks for an ad for the ad unit; with no ClearBid ad server the response is always empty. */
public abstract class AdFetcher {

    public AdFetcher(Context context, String adUnit) {
        this(context, adUnit, false);
    }

    public AdFetcher(Context context, String adUnit, boolean interstitial) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onAdResponse("");
            }
        });
    }

    public abstract void onAdResponse(String adResponse);
}
