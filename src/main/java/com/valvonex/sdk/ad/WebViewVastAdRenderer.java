/*
 * Hosts VAST player markup in a WebView inside a black RelativeLayout and turns the player's
 * JavaScript callbacks into AdEvents for the ad listener. The constructor sizes the container and
 * hooks activity pause and resume; load() builds the WebView on the main thread, optionally wires
 * in OM tracking, and loads the markup; show() waits for the page to finish, then sizes the
 * WebView and calls startAd(). The player reports back through the methods exposed under the
 * ValvonexVASTJS interface, and one-shot AtomicBoolean flags stop each load, start and failure
 * event from firing twice. pause() marks the renderer destroyed, unhooks its callbacks and, 500 ms
 * later, clears the container and calls dismiss(), which tears down OM and the WebView once.
 */
package com.valvonex.sdk.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.mraid.AdEventListener;
import com.valvonex.sdk.mraid.ListenerRegistry;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.util.ActivityLifecycleListener;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ViewUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

// Displays a VAST ad in a WebView.
public final class WebViewVastAdRenderer extends BaseAd implements Ad {
    /**
     * Stays null when the constructor was given a non-Activity context; load() checks this to
     * report failure.
     */
    private Activity activity = null;
    WebView webView = null;
    private AdEventListener listener;
    private RelativeLayout container;
    private String adId;
    private String markup;
    private ActivityLifecycleListener lifecycleCallback;
    /**
     * One-shot guards: each is flipped with getAndSet(true) so the matching event is dispatched at
     * most once, even if JavaScript or the WebView reports it again.
     */
    private AtomicBoolean adLoaded = new AtomicBoolean(false);
    private AtomicBoolean failedToLoad = new AtomicBoolean(false);
    private AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean failedToStart = new AtomicBoolean(false);
    private AtomicBoolean cleanedUp = new AtomicBoolean(false);
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Time of the last ACTION_DOWN on the WebView; 0 until the first touch, so any navigation
     * before a touch counts as having no user interaction.
     */
    private AtomicLong lastTouchTime = new AtomicLong(0);
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Set when the player reports the video finished, so a later activity resume does not call
     * resumeAd() on a completed video.
     */
    AtomicBoolean videoCompleted = new AtomicBoolean(false);
    private boolean trackingEnabled = false;
    private String omPartnerName = null;
    private String omContentUrl = null;
    /**
     * Released in onPageFinished; show() waits on it so startAd() runs only once the page, and the
     * OM session when tracking is on, is ready.
     */
    private CountDownLatch sessionLatch = new CountDownLatch(1);

    /**
     * The scheme depends on ViewUtils.isHttpAllowed(); the result is the base URL against which
     * the markup's relative URLs resolve.
     */
    private static final String baseUrl = new StringBuilder().append(ViewUtils.isHttpAllowed() ? "http" : "https")
            .append("://adplatform.example")
            .toString();
    /**
     * adWidth and adHeight arrive in dp and are stored in pixels; omActive turns on OM tracking
     * for every later step.
     */
    public WebViewVastAdRenderer(final Context context, String adId, final String markup, float adWidth, float adHeight,
                                 final AdFormat format, final AdListener2 adListener, boolean omActive,
                                 String omPartnerName, String omContentUrl) {
        super(adListener);

        // if context is not an activity then exit
        if(!(context instanceof Activity)){
            // Leaves activity, container and the lifecycle hook unset; load() then reports
            // FAILED_TO_LOAD with INVALID_PARAM and getView() returns null.
            return;
        }

        activity = (Activity) context;
        this.adId = adId;
        this.markup = markup;
        this.trackingEnabled = omActive;
        this.omPartnerName = omPartnerName;
        this.omContentUrl = omContentUrl;
        this.adWidth = ViewUtils.dpToPx(context, adWidth);
        this.adHeight = ViewUtils.dpToPx(context, adHeight);

        // Interstitials fill the parent; other formats take the ad's pixel size, and both are
        // centered.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(format == AdFormat.INTERSTITIAL ? ViewGroup.LayoutParams.MATCH_PARENT: this.adWidth, format == AdFormat.INTERSTITIAL ? ViewGroup.LayoutParams.MATCH_PARENT: this.adHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        container = new RelativeLayout(context);
        container.setLayoutParams(layoutParams);
        container.setBackgroundColor(Color.BLACK);

        // Registered on the Application, so it fires for every activity; each handler compares
        // against this renderer's activity before acting.
        lifecycleCallback = new ActivityLifecycleListener() {
            @Override
            public void onActivityPaused(Activity activity) {
                // Only banner and digital audio formats are paused; interstitials keep playing.
                if ((format == AdFormat.BANNER || format == AdFormat.DIGITAL_AUDIO)
                        && activity == WebViewVastAdRenderer.this.activity) {
                    ViewUtils.evaluateJs(webView, "pauseAd();", null);
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // pause/resume should only be supported on banner or Digital Audio ad types
                if (format == AdFormat.BANNER || format == AdFormat.DIGITAL_AUDIO) {
                    if (activity == WebViewVastAdRenderer.this.activity) {
                        if (!videoCompleted.get()) {
                            ViewUtils.evaluateJs(webView, "resumeAd();", null);
                        }
                    }
                }
            }
        };
        // Stays registered until pause() unregisters it.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallback);
    }

    @Override
    public void load() {
        // if activity is null then exit
        if(activity == null){
            Logger2.warn("WebViewVastAdRenderer", "Cannot load VAST ad because context is not of type activity");
            dispatchEvent(new AdEvent(AdEvent.EventType.FAILED_TO_LOAD, Reason.INVALID_PARAM));
            return;
        }

        // Create and load the WebView with the ad markup on the UI thread.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (trackingEnabled) {
                        // The OM facade is created before the WebView so the later onAdViewReady
                        // and injectOmSdk calls for this adId have a session to use.
                        OmFacade.createFacade(adId, WebViewVastAdRenderer.this, omPartnerName, omContentUrl);
                    }
                    webView = WebViewFactory.create(activity);
                    // Exposes the @JavascriptInterface methods below to the player script under
                    // this name.
                    webView.addJavascriptInterface(WebViewVastAdRenderer.this, "ValvonexVASTJS");
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (trackingEnabled) {
                                OmFacade.onAdViewReady(adId, webView);
                            }
                            // Counted down on every finished page load; since the latch starts at
                            // 1, only the first release matters.
                            sessionLatch.countDown();
                        }
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Logger2.warn("WebViewVastAdRenderer", "WebView onReceivedError() called with error code " + errorCode + " and description " + description);
                            // Shares the failedToLoad flag with onVastAdFailedToLoad, so these two
                            // paths together report at most one FAILED_TO_LOAD.
                            if(!failedToLoad.getAndSet(true)) {
                                dispatchEvent(new AdEvent(AdEvent.EventType.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
                            }
                        }

                        // Intercept URLs and open in a web browser.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // If user hasn't interacted with the app for 1 second don't open the URL in a browser.
                            long timeSinceTouch = System.currentTimeMillis() - lastTouchTime.get();
                            // Example: a touch at t and a navigation at t+400 ms opens the browser
                            // and reports CLICKED; at t+1500 ms the WebView is left to load the
                            // URL itself.
                            if (timeSinceTouch < 1000) {
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    dispatchEvent(new AdEvent(AdEvent.EventType.CLICKED));
                                } catch (ActivityNotFoundException e) {
                                    Logger2.error("WebViewVastAdRenderer", "Cannot handle ad click because no web browser is installed");
                                } catch (Exception e) {
                                    Logger2.error("WebViewVastAdRenderer", "Exception handling ad click: " + e.toString());
                                }
                                // Returning true keeps the WebView from navigating, even when
                                // starting the browser threw.
                                return true;
                            } else {
                                Logger2.debug("WebViewVastAdRenderer", "URL requested with no recent user interaction.  Will not open URL in web browser.");
                                return false;
                            }
                        }
                    });

                    // Get last touch time so we know if a click intercepted in shouldOverrideUrlLoading() is the result of a user click
                    // or a click simulated by JavaScript in the HTML/JS ad code.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                // Only ACTION_DOWN updates the time, so a long press or drag
                                // ending later still counts from the first contact.
                                lastTouchTime.set(System.currentTimeMillis());
                            }
                            // Returning false lets the WebView handle the touch as usual.
                            return false;
                        }
                    });

                    container.addView(webView);
                    if (trackingEnabled) {
                        // Replaces the stored markup with the OM-injected version before it is
                        // loaded.
                        markup = OmFacade.injectOmSdk(adId, markup);
                    }

                    webView.loadDataWithBaseURL(baseUrl, markup, "text/html", "utf-8", null);
                } catch (Exception e) {
                    Logger2.error("WebViewVastAdRenderer", "Exception creating WebView: " + e.getMessage());
                    // Any failure while building or loading the WebView ends in a single
                    // FAILED_TO_LOAD with UNKNOWN reason.
                    dispatchEvent(new AdEvent(AdEvent.EventType.FAILED_TO_LOAD, Reason.UNKNOWN));
                }
            }
        });
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void show() {
        try {
            // Waits up to 3 seconds; on timeout await returns false and the ad starts anyway.
            sessionLatch.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger2.debug("WebViewVastAdRenderer", "Timed out waiting for OM ad session to be created.  Will proceed to start ad without OM.");
        }
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Set by pause(), so a show() queued before teardown does nothing.
                if(destroyed.get()){
                    return;
                }

                // Show the ad.
                if (webView != null) {
                    RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(adWidth, adHeight);
                    rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                    webView.setLayoutParams(rl);

                    // Scale the WebView to fit the screen while keeping its aspect ratio.
                    Activity activity = WebViewVastAdRenderer.this.activity;
                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                    if (layoutParams != null) {
                        int screenWidth = ViewUtils.getScreenWidth(activity);
                        int screenHeight = ViewUtils.getScreenHeight(activity);
                        // The WebView is fitted to the screen keeping the ad's ratio. Example: a
                        // 600x400 px ad on a 1080x1920 screen has ratio 1.5, above 0.5625, so it
                        // becomes 1080 wide and 720 high.
                        float aspectRatio = (float) layoutParams.width / layoutParams.height;
                        if (aspectRatio > (float) screenWidth / screenHeight) {
                            layoutParams.width = screenWidth;
                            layoutParams.height = Math.round(layoutParams.width / aspectRatio);
                        } else {
                            layoutParams.height = screenHeight;
                            layoutParams.width = Math.round(layoutParams.height * aspectRatio);
                        }
                    }
                    // Tells the player script to start playback; it answers with onVastAdStarted
                    // or onVastAdFailedToStart.
                    ViewUtils.evaluateJs(webView, "startAd();", null);

                    // dispatch the rendered event here for devices lower than 23
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        dispatchEvent(new AdEvent(AdEvent.EventType.RENDERED));
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Asks the player to dismiss, then reports DISMISSED and drops listeners; the WebView
        // itself is not released here.
        ViewUtils.evaluateJs(webView, "dismissAd();", null);
        dispatchEvent(new AdEvent(AdEvent.EventType.DISMISSED));
        clearListeners();
    }

    // This is called from player JavaScript inside the WebView when the ad is loaded
    @JavascriptInterface
    public void onVastAdLoaded() {
        // The flag is set before the destroyed check, so a load reported after pause() is dropped
        // and never reported later.
        if(adLoaded.getAndSet(true)){
            return;
        }

        if(destroyed.get()){
            return;
        }

        dispatchEvent(new AdEvent(AdEvent.EventType.LOADED));
    }

    // This is called from player JavaScript inside the WebView when the ad fails to load
    @JavascriptInterface
    public void onVastAdFailedToLoad() {
        if(!failedToLoad.getAndSet(true)) {
            dispatchEvent(new AdEvent(AdEvent.EventType.FAILED_TO_LOAD, Reason.VAST_ERROR));
        }
    }

    // This is called from player JavaScript inside the WebView when the ad starts playing;
    // on devices with API level 23 (Build.VERSION_CODES.M) and higher
    // the rendered event is dispatched here
    @JavascriptInterface
    public void onVastAdStarted() {

        // Only the first start is handled; RENDERED comes from here on API 23 and up and from
        // show() below that, so each device gets one RENDERED.
        if(started.getAndSet(true)){
            return;
        }

        if(destroyed.get()){
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dispatchEvent(new AdEvent(AdEvent.EventType.RENDERED));
        }

        // VIDEO_STARTED is posted 100 ms later, so it always follows RENDERED.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(new AdEvent(AdEvent.EventType.VIDEO_STARTED));
            }
        }, 100);
    }

    // This is called from player JavaScript inside the WebView when the ad fails to start
    @JavascriptInterface
    public void onVastAdFailedToStart() {
        if(!failedToStart.getAndSet(true)) {
            dispatchEvent(new AdEvent(AdEvent.EventType.FAILED_TO_RENDER, Reason.VAST_ERROR));
        }
    }

    // This is called from player JavaScript inside the WebView when the ad finishes playing
    @JavascriptInterface
    public void didFinishVideo() {
        // Not guarded by a one-shot flag, so each call dispatches another VIDEO_COMPLETED.
        videoCompleted.set(true);
        dispatchEvent(new AdEvent(AdEvent.EventType.VIDEO_COMPLETED));
    }

    // This is called from player JavaScript inside the WebView when the ad is dismissed
    @JavascriptInterface
    public void onVastAdDismissed() {
        dispatchEvent(new AdEvent(AdEvent.EventType.DISMISSED));
        clearListeners();
    }

    @Override
    public void pause() {
        // Blocks any show() still queued and any later load or start callbacks from dispatching.
        destroyed.set(true);

        super.clearListeners();

        if (this.activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallback);
        }
        this.lifecycleCallback = null;
        ListenerRegistry.unregister(adId, listener);
        listener = null;
        // After 500 ms on the main thread the container is emptied and dropped, then dismiss()
        // releases the WebView.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(container != null) {
                    container.removeAllViews();
                    container = null;
                }

                dismiss();
                activity=null;
            }
        }, 500);
    }

    @Override
    public void dismiss() {

        // cleanedUp makes the teardown run once, whether dismiss() is called directly or from
        // pause().
        if(cleanedUp.getAndSet(true)){
            return;
        }

        if(trackingEnabled) {
            OmFacade.destroyFacade(adId);
        }
        // The WebView is detached from its parent first, then told to dismiss, and cleaned up and
        // nulled 1000 ms later on the main thread.
        if (webView != null) {
            if(webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
            ViewUtils.evaluateJs(webView, "dismissAd();", null);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.cleanUp(webView);
                    webView = null;
                }
            }, 1000);
        }
    }
}
