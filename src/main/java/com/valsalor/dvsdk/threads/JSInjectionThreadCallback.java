package com.valsalor.dvsdk.threads;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Told how the tag's JavaScript injections into an ad's WebView went.
 */
public interface JSInjectionThreadCallback {
    /**
     * WebViews are passed weakly, so receivers must check get() for null.
     */
    void tagInjectorSucceeded(WeakReference<WebView> webView, String jsImpressionId);

    void tagInjectorFinishedTagInfoInjection(WeakReference<WebView> webView, String tagInfo);

    void tagInjectorFailed(WeakReference<WebView> webView);

    void tagInjectorFinishedAllInjections(WeakReference<WebView> webView);
}
