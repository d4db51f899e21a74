/*
 * Sits between page script and a wrapped interface object, passing each call on only while a
 * per-second budget allows it. Every method first asks one of two checks, and both read and
 * advance the same windowStart and callCount, so low-rate and high-rate calls draw on one counter
 * and differ only in the cap applied. Rejected calls are logged and dropped with no callback to
 * the page.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

/*
 * Limits the number of calls per second coming from JavaScript and
 * delegates the allowed calls to the wrapped interface.
 */
public class VRVSDKJavascriptCallsProxy implements VRVSDKJavascriptInterface {

    /**
     * Receives every call that passes the rate check; set once by the constructor and never
     * null-checked here.
     */
    private VRVSDKJavascriptInterface delegate;

    // start of the current one-second window
    private long windowStart = 0;
    // number of calls since windowStart
    private int callCount = 0;

    public VRVSDKJavascriptCallsProxy(VRVSDKJavascriptInterface delegate) {
        this.delegate = delegate;
    }

    /**
     * Fixed one-second window: once 1000 ms or more have passed since windowStart, the window
     * restarts at now, and the call is then counted whether or not it is allowed. Since the test
     * is callCount >= 25, 24 calls pass per window and the 25th onward are dropped. Example: a
     * call at t=5000 opens a window, calls up to t=5999 share it, and a call at t=6000 resets the
     * count to 1.
     */
    private boolean canProceedLowRate() {
        boolean canCall = true;

        long now = System.currentTimeMillis();
        // new window start?
        if (now - windowStart >= 1000) {
            windowStart = now;
            callCount = 0;
        }
        callCount++;
        // need to protect from too many calls per second
        if (callCount >= 25) {
            Logger.log("VRVSDK ignoring call (too many calls per second!)");
            canCall = false;
        }

        return canCall;
    }
    
    /**
     * Same window logic with a cap of 60, so 59 calls pass per window; calls counted here also
     * push low-rate calls toward their cap.
     */
    private boolean canProceedHighRate() {
        boolean canCall = true;

        long now = System.currentTimeMillis();
        // new window start?
        if (now - windowStart >= 1000) {
            windowStart = now;
            callCount = 0;
        }
        callCount++;
        // need to protect from too many calls per second
        if (callCount >= 60) {
            Logger.log("VRVSDK ignoring call (too many calls per second!)");
            canCall = false;
        }

        return canCall;
    }

    @Override
    @JavascriptInterface
    public void canOpen(String url, String callbackID) {
        if (canProceedLowRate()) {
            delegate.canOpen(url, callbackID);
        }
    }

    @Override
    @JavascriptInterface
    public void share(String email_subject, String email_body,
            String sms_number, String sms_body, String picture) {
        if (canProceedLowRate()) {
            delegate.share(email_subject, email_body, sms_number, sms_body,
                    picture);
        }
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String msg, String callID,
            String data) {
        if (canProceedLowRate()) {
            delegate.scheduleLocalNotification(msg, callID, data);
        }
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String callbackId) {
        if (canProceedLowRate()) {
            delegate.setWindowTransparent(callbackId);
        }
    }

    @Override
    @JavascriptInterface
    public void onSubscribeScrollDataListener(String callbackId) {
        if (canProceedLowRate()) {
            delegate.onSubscribeScrollDataListener(callbackId);
        }
    }

    @Override
    @JavascriptInterface
    public void onUnsubscribeScrollDataListener(String callbackId) {
        if (canProceedLowRate()) {
            delegate.onUnsubscribeScrollDataListener(callbackId);
        }
    }

    /**
     * Only this call uses the higher cap.
     */
    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String callbackId, String options) {
        if (canProceedHighRate()) {
            delegate.sendScrollDataEvent(callbackId, options);
        }
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callbackId) {
        if (canProceedLowRate()) {
            delegate.getMediaPlaybackRequiresUserAction(callbackId);
        }
    }

    /**
     * Without the JavascriptInterface annotation this method is not exposed to page script on
     * recent Android versions, yet calls made from Java still use up the shared window.
     */
    @Override
    public void handleDownload(String url, String userAgent,
            String contentDisposition, String mimetype, String contentLength) {
        if (canProceedLowRate()) {
            delegate.handleDownload(url, userAgent, contentDisposition,
                    mimetype, contentLength);
        }
    }

    @Override
    public void runShareIntent(String email_subject, String email_body,
            String sms_number, String sms_body, String picture) {
        if (canProceedLowRate()) {
            delegate.runShareIntent(email_subject, email_body, sms_number,
                    sms_body, picture);
        }
    }
}
