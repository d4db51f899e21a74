package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Told whether a WebView was found inside an ad view.
 */
public interface WebViewSearcherCallback {
    /**
     * The WebView is held weakly; get() may already return null.
     */
    void viewSearchSucceeded(WeakReference<WebView> webView);

    void viewSearchFailed();
}
