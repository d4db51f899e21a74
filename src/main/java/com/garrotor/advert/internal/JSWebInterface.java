/*
 * Exposes callbacks that page JavaScript can call through @JavascriptInterface. Each one forwards
 * to the listener given at construction, and calls are ignored when that listener is null.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

public class JSWebInterface {

    /**
     * Callbacks from page script: element bounds as a JSON string, animation progress and end, and
     * completion of a resize.
     */
    public interface OnImageSizeKnown {
        public void onImageSizeKnown(String jsonDom);
        public void onAnimationTick(int x, int y);
        public void onAnimationEnd();
        public void onResized();
    }

    private final OnImageSizeKnown listener;

    public JSWebInterface(OnImageSizeKnown listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onImageSizeKnown(String jsonDom) {
        if (listener != null) {
            listener.onImageSizeKnown(jsonDom);
        }
    }

    @JavascriptInterface
    public void onAnimationTick(int x, int y) {
        if (listener != null) {
            listener.onAnimationTick(x, y);
        }
    }
    
    @JavascriptInterface
    public void onResized() {
        if (listener != null) {
            listener.onResized();
        }
    }

    @JavascriptInterface
    public void onAnimationEnd() {
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }

}
