// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads), which cannot be had here:
// only the members the app calls. There is no bid server, so every bid request fails.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {

    private final List<DTBAdSize> sizes = new ArrayList<>();

    public void setSizes(DTBAdSize... adSizes) {
        sizes.clear();
        sizes.addAll(Arrays.asList(adSizes));
    }

    /** With no bid server, the callback hears of no fill on the main thread. */
    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid server"));
            }
        });
    }
}
