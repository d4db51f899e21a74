// Stand-in for the AppNexus SDK (com.appnexus.opensdk), which cannot be had here: only the members
// the Verve AppNexus mediation adapter calls.
package com.appnexus.opensdk;

import android.app.Activity;
import android.view.View;

public interface MediatedBannerAdView {
    View requestAd(MediatedBannerAdViewController controller, Activity activity, String parameter, String uid,
                   int width, int height, TargetingParameters targetingParameters);
}
