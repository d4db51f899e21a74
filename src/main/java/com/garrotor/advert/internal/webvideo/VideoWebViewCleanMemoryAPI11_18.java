/*
 * Uses reflection on hidden android.webkit classes to stop and release the statically shared HTML5
 * video player, but only when its current proxy belongs to the given view. The constructor looks
 * up the proxy class, its web view field and a getWebView method once. process reads the static
 * current proxy, checks ownership through matchesWebView, then pauses, resets and releases the
 * player before clearing the proxy. Reflection failures are never rethrown: they either leave
 * fields null or end the cleanup silently.
 */
package com.garrotor.advert.internal.webvideo;

import android.webkit.WebView;

import com.garrotor.advert.AdSdkLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class VideoWebViewCleanMemoryAPI11_18 implements VideoWebViewTask {

    private Method getWebViewMethod;
    private Field webViewField;
    private Class<?> proxyClass;

    /**
     * If a lookup fails, every field assigned after it stays null; matchesWebView then throws
     * inside its own try and returns false, so process does nothing.
     */
    public VideoWebViewCleanMemoryAPI11_18(){
        try {
            proxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");

            webViewField = proxyClass.getDeclaredField("mWebView");
            webViewField.setAccessible(true);

            getWebViewMethod = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod("getWebView");
        } catch (Exception e) {
            AdSdkLogger.logDebug("clean memory: " + e.getMessage());
        }
    }

    @Override
    public void process(final VideoWebView video) {
        try {
            Class<?> videoTextureViewClass = Class.forName("android.webkit.HTML5VideoView");
            Class<?> videoPlayerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");

            Field videoPlayerCurrentProxyField = videoPlayerClass.getDeclaredField("mCurrentProxy");
            videoPlayerCurrentProxyField.setAccessible(true);
            // The field is static, so get is passed null; a null proxy skips all cleanup.
            Object currentHTML5VideoViewProxy = videoPlayerCurrentProxyField.get(null);

            if ( currentHTML5VideoViewProxy != null && matchesWebView(currentHTML5VideoViewProxy, video)) {
                Field videoPlayerVideoViewField = videoPlayerClass.getDeclaredField("mHTML5VideoView");
                videoPlayerVideoViewField.setAccessible(true);
                Object currentHTML5VideoView = videoPlayerVideoViewField.get(null);

                if (currentHTML5VideoView != null) {
                    // Each step catches only a missing method, so a platform lacking
                    // pauseAndDispatch still gets reset and release; any other failure ends the
                    // whole method through the outer catch.
                    try {
                        // pause
                        Method pauseAndDispatchMethod = videoTextureViewClass.getDeclaredMethod("pauseAndDispatch", proxyClass);
                        pauseAndDispatchMethod.invoke(currentHTML5VideoView, currentHTML5VideoViewProxy);
                    } catch (NoSuchMethodException ignored) {}
                    try {
                        // reset
                        Method resetMethod = videoTextureViewClass.getDeclaredMethod("reset");
                        resetMethod.invoke(currentHTML5VideoView);
                    } catch (NoSuchMethodException ignored) {}
                    try {
                        // release
                        Method releaseMethod = videoTextureViewClass.getDeclaredMethod("release");
                        releaseMethod.invoke(currentHTML5VideoView);
                    } catch (NoSuchMethodException ignored) {}
                }

                // Runs even when the video view was null, so the static player no longer points at
                // this view's proxy.
                videoPlayerCurrentProxyField.set(null, null);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean matchesWebView(Object html5VideoViewProxy, WebView webView){
        boolean result = false;
        try {
            Object mWebViewClassic;
            mWebViewClassic = webViewField.get(html5VideoViewProxy);
            if(mWebViewClassic != null) {
                Object mWebView = mWebViewClassic;
                // When the proxy holds a WebViewClassic instead of the WebView itself, the result
                // of its getWebView is compared.
                if(mWebViewClassic.getClass().getName().equals("android.webkit.WebViewClassic")) {
                    mWebView = getWebViewMethod.invoke(mWebViewClassic);
                }
                // Ownership is decided by equal hashCode values, not reference equality.
                result = mWebView.hashCode() == webView.hashCode();
            }
        } catch (Exception ignored) {
            result = false;
        }

        return result;
    }
}
