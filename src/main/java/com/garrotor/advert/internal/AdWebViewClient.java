/*
 * WebViewClient base that reports page lifecycle to an MRAIDBridge and to one weakly held
 * PageFinishedListener. Each page start clears a flag. The first finish afterwards sets the bridge
 * state from the subclass's getMraidLoadedState and calls onReady once. Requests for any url
 * ending in "mraid.js" get an empty response and are reported to the bridge on the main thread,
 * because the script is injected by another mechanism.
 */
package com.garrotor.advert.internal;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garrotor.advert.internal.webvideo.VideoWebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class AdWebViewClient extends VideoWebViewClient {

    protected final MRAIDBridge mraidBridge;
    private boolean readyNotified = false;
    /**
     * Held weakly so the client does not keep the listening view alive. It starts empty, so
     * notifications are dropped until setPageFinishedListener is called.
     */
    private WeakReference<PageFinishedListener> pageFinishedListener;

    public AdWebViewClient(MRAIDBridge mraidBridge) {
        super();
        pageFinishedListener = new WeakReference<PageFinishedListener>(null);
        this.mraidBridge = mraidBridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        readyNotified = false;  // Reset notified flag
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The bridge is notified before the listener, so the MRAID state is already set by the
        // time AdWebView records history.
        notifyMraidReady();
        notifyPageFinished(view, url);
    }

    private void notifyPageFinished(WebView view, String url) {
        PageFinishedListener listener = this.pageFinishedListener.get();
        if(listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    private void notifyMraidReady() {
        // notifyMraidReady may be called more than once when a new URL is set,
        // so it must be traced with a variable
        if(!readyNotified) {
            // A destroyed state skips the bridge calls but still marks this page as notified.
            if (getMraidLoadedState() != MRAIDBridge.InternalState.WEBVIEW_DESTROYED) {
                mraidBridge.setStateAndNotify(getMraidLoadedState());
                mraidBridge.onReady();
            }
            readyNotified = true;
        }
    }

    public void setPageFinishedListener(WeakReference<PageFinishedListener> listener) {
        this.pageFinishedListener = listener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // An InputStream whose read returns -1 is an empty body, so the page gets no script
        // content from this request.
        if(isMraidJs(url)) {
            requestMraidJs();
            // mraidjs is injected via a different mechanism
            return new WebResourceResponse("text/html", "utf-8", new InputStream() {

                @Override
                public int read() throws IOException {
                    return -1;
                }
            });
        }
        return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
            WebResourceRequest request) {
        String url = null;
        // request or its url may be null. An empty url skips the mraid.js check and falls through
        // to the default handling.
        if (request != null && request.getUrl() != null) {
            url = request.getUrl().toString();
        }
        if (!TextUtils.isEmpty(url) && isMraidJs(url)) {
            requestMraidJs();
            // mraidjs is injected via a different mechanism
            return new WebResourceResponse("text/html", "utf-8", new InputStream() {

                @Override
                public int read() throws IOException {
                    return -1;
                }
            });
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // mraid.js can be reported here as well as from shouldInterceptRequest, so the bridge may
        // get onMraidJsRequested more than once for one load.
        if(isMraidJs(url)) {
            requestMraidJs();
        }
        super.onLoadResource(view, url);
    }

    public boolean overrideUrlLoading(WebView view, String url) {
       return false;
    }

    public abstract MRAIDBridge.InternalState getMraidLoadedState();

    /**
     * A plain suffix test: a query string or fragment after the name does not match, and a null
     * url throws.
     */
    private boolean isMraidJs(String url) {
        return url.endsWith("mraid.js");
    }

    private void requestMraidJs() {
        // shouldInterceptRequest runs off the UI thread, so the bridge call is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                mraidBridge.onMraidJsRequested();
            }
        });
    }

    public interface PageFinishedListener {
        void onPageFinished(WebView view, String url);
    }
}
