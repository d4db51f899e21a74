// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vrtcal), which cannot be had here:
// only the members the Valvonex SDK calls; no measurement takes place.
package com.iab.omid.library.vrtcal.adsession;

import android.webkit.WebView;

public final class AdSessionContext {

    private AdSessionContext() {
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
                                                              String customReferenceData) {
        return new AdSessionContext();
    }
}
