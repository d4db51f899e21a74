// Stand-in for the Moat viewability analytics SDK (com.moat.analytics.mobile), which can't be had
// here: it hands out trackers that measure nothing and report nothing.
package com.moat.analytics.mobile.vrv;

import android.app.Activity;
import android.webkit.WebView;

public class MoatFactory {

    public static MoatFactory create(Activity activity) {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker();
    }
}
