/*
 * Stand-in for the OM SDK's (partner build, not served by the registry) session context: only the members the
 * valvonex OM facades call, kept plain; there is no measurement script behind it.
 */
package com.iab.omid.library.vrtcal.adsession;

import android.webkit.WebView;

public final class AdSessionContext {

    private final Partner partner;
    private final WebView webView;
    private final String contentUrl;
    private final String customReferenceData;

    private AdSessionContext(Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        this.partner = partner;
        this.webView = webView;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
                                                              String customReferenceData) {
        return new AdSessionContext(partner, webView, contentUrl, customReferenceData);
    }

    public WebView getWebView() {
        return webView;
    }
}
