package com.valvonex.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Builds the WebViews the renderers show ads in: JavaScript and DOM storage on, media playing
 * without a user gesture, transparent background and no scroll bars.
 */
public final class WebViewFactory {

    public static WebView create(Context context) {
        // A WebView must be created and used on the UI thread.
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // With the wide viewport setting below, pages are zoomed out to fit the view's width.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Transparent so the container shows through until the content draws.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        return webView;
    }
}
