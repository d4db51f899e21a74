/*
 * Renders an MRAID ad creative in a WebView held inside a RelativeLayout container and reports its
 * lifecycle through dispatchEvent. load() must run first: on the main thread it builds the
 * WebView, fills the bundled HTML template with the ad markup, attaches the JavaScript bridge and
 * a WebViewClient, and reports LOADED. show() then adds the WebView to the container and loads
 * that HTML. When the page finishes, a delayed task reports RENDERED, initialises the bridge and
 * starts timers that push the ad's position and visibility. View, context and bridge state is
 * guarded by the shared lock object. pause() tears everything down once, and destroy() dismisses
 * before calling it.
 */
package com.valvonex.sdk.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ad.AdEvent;
import com.valvonex.sdk.ad.AdEvent.EventType;
import com.valvonex.sdk.ad.AdFormat;
import com.valvonex.sdk.ad.AdListener2;
import com.valvonex.sdk.ad.BaseAd;
import com.valvonex.sdk.ad.Ad;
import com.valvonex.sdk.ad.WebViewFactory;
import com.valvonex.sdk.device.Bounds;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.SdkConfig;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.ViewUtils;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles loading and rendering of MRAID ad content
 */
public final class MraidAdRenderer extends BaseAd implements Ad
{
    /**
     * The scheme follows ViewUtils.useHttp(). The same host is the base URL passed to
     * loadDataWithBaseURL in show(), so relative URLs in the loaded HTML resolve against it.
     */
    private static final String       baseUrl                  = (ViewUtils.useHttp() ? "http" : "https") + "://adplatform.example";
    /**
     * shouldInterceptRequest compares each request against this exact string and answers a match
     * from the bundled script asset instead of the network.
     */
    private static final String       mraidUrl                 = baseUrl + "/mraid.js";
    final                AdFormat     adType;
    private final        String       adMarkup;
    /**
     * Delay, counted from onPageFinished, before RENDERED is reported and the bridge is
     * initialised.
     */
    private final        long         renderTimeoutMs;

    final                String       adId;
    /**
     * Pixel size of the ad. An interstitial takes the full screen size; other formats convert the
     * dp arguments. collapse() and restoreDefault() reapply this size.
     */
    final                int          adWidth;
    final                int          adHeight;
    /**
     * Makes the onPageFinished setup run at most once, even if the WebView reports several
     * finished pages.
     */
    private final        AtomicBoolean pageHandled             = new AtomicBoolean(false);
    /**
     * Shared by the delayed render task and the image interception path, so RENDERED is dispatched
     * at most once. Once set, it also stops any further image interception.
     */
    private final        AtomicBoolean renderReported          = new AtomicBoolean(false);
    /**
     * Only read in this class. While it is true, onPageFinished skips its setup and show() fails
     * the render instead of loading.
     */
    final                AtomicBoolean mraidReady              = new AtomicBoolean(false);
    /**
     * Set by every failure path. The delayed render task checks it, so RENDERED is not reported
     * after a failure.
     */
    private final        AtomicBoolean renderFailed            = new AtomicBoolean(false);
    private final        AtomicBoolean dismissed               = new AtomicBoolean(false);
    /**
     * Set once by pause(). Page callbacks, timers and delayed tasks check it so they stop working
     * after teardown.
     */
    private final        AtomicBoolean destroyed               = new AtomicBoolean(false);
    /**
     * Time in milliseconds of the last ACTION_DOWN on the WebView, or 0 before any touch.
     * wasRecentlyTouched() compares against it to tell user clicks from scripted navigation.
     */
    private final        AtomicLong    lastTouchTime           = new AtomicLong(0L);
    /**
     * Only the first image-looking URL is fetched by hand. The flag is set before the fetch, so a
     * failed fetch is not retried for a later image.
     */
    private final        AtomicBoolean imageIntercepted        = new AtomicBoolean(false);
    /**
     * Context given to the constructor. The activity listener restores it when an activity is
     * popped off the stack.
     */
    private final        Context      originalContext;

    RelativeLayout                    container;
    WebView                           webView;
    /**
     * Separate WebView used while expanded. collapse() destroys it, and rotation-driven size
     * updates prefer it over webView while it exists.
     */
    WebView                           expandedWebView;
    /**
     * Null before load() and after pause(). Every use checks for null while holding lock.
     */
    MraidFacade                       bridge                  = null;
    /**
     * Swapped between a pushed activity and originalContext by the activity listener, and set to
     * null one second after pause().
     */
    Context                           context;
    Button                            resizeCloseButton       = null;
    Button                            closeButton             = null;
    /**
     * When set, collapse() and restoreDefault() reattach the container to this banner at the
     * original size.
     */
    ValvonexBanner                      bannerParent            = null;
    /**
     * Guards context, bridge, the views, the popup and the timers, which are touched from the main
     * thread, timer threads and the volume observer.
     */
    final Object                      lock                    = new Object();
    boolean                           trackingEnabled         = false;
    private       AudioManager        audioManager            = null;
    private       ContentObserver     volumeObserver          = null;
    private       AdEventListener     activityListener;

    private       ExposureTracker     session                  = null;
    private       String              mraidHtml                = "";
    /**
     * Popup used for expanded or resized presentation. While it exists, getLocation() reports
     * popupX/popupY rather than measuring the container.
     */
    PopupWindow                       popup                   = null;
    Integer                           popupX                  = null;
    Integer                           popupY                  = null;
    private String                    analyticsTagA            = null;
    private String                    analyticsTagB            = null;
    /**
     * Starts as portrait. The container's size callback compares the current screen orientation
     * against it, so the creative is told only about real rotations.
     */
    private       int                 lastOrientation          = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Both timers are created in the render chain after onPageFinished and cancelled in pause().
     * The size timer also cancels itself after its first successful report.
     */
    private       Timer               sizeTimer                = null;
    private       Timer               visibilityTimer          = null;

    /**
     * Stores configuration, registers a volume observer, computes the pixel size and builds the
     * container and activity-stack listener. No WebView exists until load() runs.
     */
    public MraidAdRenderer(Context context, String adId, float adWidthDp, float adHeightDp, AdFormat adFormat, String adMarkup, boolean trackingEnabled, String analyticsTagA, String analyticsTagB, AdListener2 adListener2, long renderTimeoutMs)
    {
        super(adListener2);
        this.adId = adId;
        this.adType = adFormat;
        this.adMarkup = adMarkup;
        this.trackingEnabled = trackingEnabled;
        this.analyticsTagA = analyticsTagA;
        this.analyticsTagB = analyticsTagB;
        this.context = context;
        originalContext = context;
        this.renderTimeoutMs = renderTimeoutMs;

        // Uses the application context, so the service reference does not depend on the activity
        // that created the ad.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Reports the music stream volume to the creative as a percentage each time the observed
        // settings change.
        volumeObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    synchronized (lock) {
                        if (audioManager != null) {
                            // Casting the current volume to float before dividing avoids integer
                            // division. For example, volume 5 of maximum 15 gives 5 / 15 * 100 ≈
                            // 33.3 rather than 0.
                            float volumePercentage = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100;

                            if (bridge != null) {
                                bridge.sendVolumeChanged(volumePercentage);
                            }
                        }
                    }
                } catch (Exception e) {
                    // If reading the volume throws, the creative is sent null in place of a
                    // percentage.
                    synchronized (lock) {
                        if (bridge != null) {
                            bridge.sendVolumeChanged(null);
                        }
                    }
                }
            }
        };

        // Registered on the whole system settings URI with descendants included, so any system
        // setting change triggers onChange, not only volume. pause() unregisters it.
        context.getApplicationContext().getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
        
        adWidth = (adFormat == AdFormat.INTERSTITIAL) ? ViewUtils.getScreenWidth(context) : ViewUtils.dpToPx(context, adWidthDp);
        adHeight = (adFormat == AdFormat.INTERSTITIAL) ? ViewUtils.getScreenHeight(context) : ViewUtils.dpToPx(context, adHeightDp);
        
        //SET UP CONTAINER AND BACKGROUND
        container = new RelativeLayout(context)
        {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // The Handler binds to the thread running onSizeChanged, the UI thread. The
                // orientation check runs 50 ms after each size change.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            Context currentContext = MraidAdRenderer.this.context;

                            if (currentContext == null || bridge == null) {
                                return;
                            }

                            // Orientation comes from screen dimensions, not the container. For
                            // example, 1920 × 1080 is landscape, and a square screen counts as
                            // portrait.
                            int orientation = ViewUtils.getScreenWidth(currentContext) > ViewUtils.getScreenHeight(currentContext) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

                            if (orientation != lastOrientation) {
                                ViewGroup contentView = ViewUtils.getContentView(currentContext);

                                // Returning here leaves lastOrientation unchanged, so the next
                                // size change retries the notification.
                                if (contentView == null) {
                                    return;
                                }

                                if (trackingEnabled) {
                                    OmFacade.onAdSizeChanged(adId, (expandedWebView != null ? expandedWebView : webView));
                                }

                                bridge.evaluate("onAdSizeChangedDueToDeviceRotation()");
                                lastOrientation = orientation;
                            }
                        }
                    }
                }, 50);
            }
        };

        // Interstitials fill the parent. Other formats get their exact pixel size, centred in the
        // parent.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((adFormat == AdFormat.INTERSTITIAL) ? ViewGroup.LayoutParams.MATCH_PARENT : adWidth, (adFormat == AdFormat.INTERSTITIAL) ? ViewGroup.LayoutParams.MATCH_PARENT : adHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.setLayoutParams(layoutParams);

        container.setBackgroundColor(Color.TRANSPARENT);

        // App-initiated dismissal tells the creative, dispatches DISMISSED and drops listeners.
        // Activity push and pop retarget context, which intents, orientation changes and geometry
        // then use.
        activityListener = new AdEventListener() {
            @Override
            public void onAdDismissedByApp() {
                synchronized (lock) {
                    if (bridge != null) {
                        bridge.evaluate("onAdDismissed()");
                    }
                }

                dispatchEvent(new AdEvent(EventType.DISMISSED));

                clearListeners();
            }

            @Override
            public void onActivityStackPush(Activity activity) {
                synchronized (lock) {
                    MraidAdRenderer.this.context = activity;
                }
            }

            @Override
            public void onActivityStackPop(Activity activity) {
                synchronized (lock) {
                    MraidAdRenderer.this.context = originalContext;
                }
            }
        };
    }

    @Override
    public void load()
    {
        // All work is posted to the main looper, because WebView creation and configuration must
        // happen on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (context == null) {
                            // A null context means pause() has already finished its cleanup, so
                            // loading fails at once.
                            dispatchEvent(new AdEvent(EventType.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
                            return;
                        }

                        if (trackingEnabled) {
                            OmFacade.createFacade(adId, MraidAdRenderer.this, analyticsTagA, analyticsTagB);
                        }

                        webView = WebViewFactory.create(context);

                        // The bundled HTML template wraps the creative. If the asset cannot be
                        // read, the load fails before any bridge exists.
                        String srcHtml = ViewUtils.readAsset(context, "valvonex/mraid/mraid.html");

                        if (TextUtils.isEmpty(srcHtml)) {
                            Logger2.warn(MraidAdRenderer.class.getSimpleName(), "Cannot load MRAID ad because mraid resources could not be read from assets folder");
                            dispatchEvent(new AdEvent(EventType.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
                            return;
                        }

                        mraidHtml = srcHtml;
                        // The placeholder macro in the template is replaced by the raw ad markup.
                        // The resulting HTML is loaded later by show().
                        mraidHtml = mraidHtml.replace("MACRO_VALVONEX_MRAID_AD", adMarkup);

                        // The bridge is added as a JavaScript interface before any page loads, so
                        // the creative can reach it from its first script.
                        bridge = new MraidFacade(context, adId, webView, MraidAdRenderer.this);

                        session = new ExposureTracker(adId, bridge);
                        webView.addJavascriptInterface(bridge, "ValvonexMraidJsBridge");

                        if (activityListener != null) {
                            // Registered under adId, so app-level dismissals and activity stack
                            // changes for this ad reach activityListener.
                            ListenerRegistry.register(adId, activityListener);
                        }

                        // LOADED means the WebView and bridge are ready. Nothing is displayed
                        // until show() loads the HTML.
                        dispatchEvent(new AdEvent(EventType.LOADED));
                    }

                    // Returning false leaves the touch to the WebView. The handler only records
                    // the press time used to gate URL opening.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (event.getAction() == MotionEvent.ACTION_DOWN)
                            {
                                lastTouchTime.set(System.currentTimeMillis());
                            }
                            return false;
                        }
                    });

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            Logger2.debug(MraidAdRenderer.class.getSimpleName(), "WebView onPagefinished() called");

                            if (destroyed.get()) {
                                Logger2.info(MraidAdRenderer.class.getSimpleName(), "Will not process onPageFinished() because renderer has already been destroyed");
                                return;
                            }

                            if (!mraidReady.get() && bridge != null) {
                                // getAndSet makes only the first caller proceed. Later
                                // page-finished callbacks return here.
                                if (pageHandled.getAndSet(true)) {
                                    return;
                                }

                                final ViewGroup contentView = ViewUtils.getContentView(context);

                                if (contentView == null) {
                                    Logger2.error(MraidAdRenderer.class.getSimpleName(), "Could not find activity content view");
                                    // Marks the failure, so any render task scheduled elsewhere
                                    // will not report RENDERED.
                                    renderFailed.set(true);
                                    dispatchEvent(new AdEvent(EventType.FAILED_TO_RENDER));
                                    return;
                                }

                                // Report the ad as rendered once the configured delay has passed
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (renderFailed.get() || destroyed.get()) {
                                            return;
                                        }

                                        // RENDERED may already have been reported by the image
                                        // interception path. In that case only the bridge
                                        // initialisation below runs.
                                        if (!renderReported.getAndSet(true)) {
                                            if (trackingEnabled) {
                                                OmFacade.onAdViewReady(adId, webView);
                                                OmFacade.onAdLoaded(adId);
                                                OmFacade.onAdShown(adId);
                                            }
                                            dispatchEvent(new AdEvent(EventType.RENDERED));
                                        }

                                        synchronized (lock) {
                                            if (bridge != null) {
                                                bridge.sendInit(adType);
                                            }
                                        }

                                        // Started 100 ms after bridge initialisation. The timers
                                        // run on their own background threads, so each task takes
                                        // lock before touching views or the bridge.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                synchronized (lock) {
                                                    if (destroyed.get()) {
                                                        return;
                                                    }

                                                    sizeTimer = new Timer();
                                                    // First runs after 200 ms and then every 100 ms
                                                    // until the container is shown and visible. It then
                                                    // cancels itself and sends host-ready once, with the
                                                    // visible rect's left and top and the ad size. If
                                                    // measuring throws, the origin sent is 0,0.
                                                    sizeTimer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            if (destroyed.get()) {
                                                                return;
                                                            }

                                                            Rect visibleRect = new Rect();

                                                            synchronized (lock) {
                                                                if (container != null && container.isShown() && container.getVisibility() == View.VISIBLE) {
                                                                    if (sizeTimer != null) {
                                                                        sizeTimer.cancel();
                                                                    }

                                                                    try {
                                                                        visibleRect = ViewUtils.getVisibleRect(contentView, container);
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    if (bridge != null) {
                                                                        bridge.sendHostReady(bridge.webView, visibleRect.left, visibleRect.top, adWidth, adHeight);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }, 200, 100);

                                                    visibilityTimer = new Timer();
                                                    // First runs after 500 ms and then every 200 ms
                                                    // until pause() cancels it. It publishes the
                                                    // container's global visible rect, which stays empty
                                                    // while the container is hidden or not shown.
                                                    visibilityTimer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            final Rect visibility = new Rect();

                                                            synchronized (container) {
                                                                if (container != null && container.isShown() && container.getVisibility() == View.VISIBLE) {
                                                                    container.getGlobalVisibleRect(visibility);
                                                                }
                                                            }

                                                            ListenerRegistry.notifyAdViewVisibilityUpdated(adId, visibility);
                                                        }
                                                    }, 500, 200);
                                                }
                                            }
                                        }, 100);
                                    }
                                }, renderTimeoutMs);
                            }
                        }

                        @TargetApi(23)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                            // Load errors are only logged and never fail the ad. The detailed
                            // message needs the request and error objects available from API 23.
                            super.onReceivedError(view, req, rerr);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String message = "WebView onReceivedError() called with URL " + req.getUrl() + " and description \"" + rerr.getDescription() + "\"";
                                Logger2.warn(MraidAdRenderer.class.getSimpleName(), message);
                            } else {
                                Logger2.warn(MraidAdRenderer.class.getSimpleName(), "WebView onReceivedError() called");
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            // The match is a substring test, so any URL containing the custom
                            // scheme anywhere counts as a no-fill signal from the creative.
                            if (url.contains("valvonex://")) {
                                //CUSTOM JS NO FILL RESPONSE
                                Logger2.warn(MraidAdRenderer.class.getSimpleName(), "Custom JS no fill.  Failing ad.");
                                renderFailed.set(true);
                                dispatchEvent(new AdEvent(EventType.FAILED_TO_RENDER, Reason.CUSTOM_JS_NO_FILL));
                                return true;
                            }
                            // Only navigation within one second of a touch counts as a click. It
                            // is opened in an external app, reported as CLICKED, and the WebView
                            // does not navigate.
                            if (wasRecentlyTouched())
                            {
                                try
                                {
                                    synchronized (MraidAdRenderer.this.lock) {
                                        if (context != null) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            context.startActivity(browserIntent);
                                            dispatchEvent(new AdEvent(EventType.CLICKED));
                                        }
                                    }
                                }
                                catch(ActivityNotFoundException e)
                                {
                                    Logger2.error(MraidAdRenderer.class.getSimpleName(), "Cannot handle ad click because no web browser is installed");
                                }
                                catch(Exception e)
                                {
                                    Logger2.error(MraidAdRenderer.class.getSimpleName(), "Exception handling ad click: " + e.toString());
                                }
                                return true;
                            }

                            Logger2.info(MraidAdRenderer.class.getSimpleName(), "URL requested with no recent user interaction.  Will not open URL in web browser.");
                            // Returning false lets the WebView load the URL itself, so scripted
                            // redirects stay inside the ad.
                            return false;
                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
                        {
                            // This callback runs for every resource request. The MRAID script URL
                            // is served from assets, and if building that response fails the
                            // request goes to the network as usual.
                            if(mraidUrl.equals(url))
                            {
                                WebResourceResponse mraidResponse = buildMraidResponse();
                                return (mraidResponse == null) ? super.shouldInterceptRequest(view, url) : mraidResponse;

                            } else {

                                if (!renderReported.get())
                                {
                                    // Extension matching is a substring test on the whole URL in
                                    // either all-lower or all-upper case. For example,
                                    // ".../banner.PNG?x=1" matches, while ".Png" does not.
                                    if ((url.contains(".jpg") || url.contains(".jpeg") || url.contains(".JPG") || url.contains(".JPEG") || url.contains(".gif") || url.contains(".GIF") || url.contains(".png") || url.contains(".PNG")) && !imageIntercepted.getAndSet(true))
                                    {
                                        Logger2.info(MraidAdRenderer.class.getSimpleName(), "Intercepted possible image with URL " + url);

                                        HttpURLConnection conn = null;
                                        try
                                        {
                                            conn = (HttpURLConnection) (new URL(url).openConnection());
                                            // The connect and read timeouts both take the show-ad
                                            // timeout from SdkConfig, narrowed to int
                                            // milliseconds.
                                            conn.setConnectTimeout((int)SdkConfig.getShowAdTimeout());
                                            conn.setReadTimeout((int)SdkConfig.getShowAdTimeout());
                                            conn.setUseCaches(false);
                                            conn.setDefaultUseCaches(false);

                                            // Reading a header opens the connection and sends the
                                            // request, so the response code below comes from that
                                            // same request.
                                            String contentType = conn.getHeaderField("Content-Type");
                                            String contentEncoding = conn.getContentEncoding();

                                            int responseCode = conn.getResponseCode();

                                            if (responseCode == HttpURLConnection.HTTP_OK)
                                            {
                                                WebResourceResponse response =new WebResourceResponse(contentType, contentEncoding, conn.getInputStream());
                                                // setResponseHeaders exists from API 21. The
                                                // wildcard CORS header lets scripts in the page read
                                                // the image.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Map<String,String> responseHeaders = new HashMap<String, String>();
                                                    responseHeaders.put("Access-Control-Allow-Origin", "*");
                                                    response.setResponseHeaders(responseHeaders);
                                                }
                                                // Only a response whose Content-Type starts with
                                                // "image/" counts as proof of rendering. Other 200
                                                // responses are still passed to the WebView without
                                                // reporting RENDERED.
                                                if (contentType.startsWith("image/") && !renderReported.getAndSet(true)) {

                                                    Logger2.info(MraidAdRenderer.class.getSimpleName(), "Possible ad image downloaded successfully");

                                                    if (trackingEnabled) {
                                                        OmFacade.onAdViewReady(adId, webView);
                                                        OmFacade.onAdLoaded(adId);
                                                        OmFacade.onAdShown(adId);
                                                    }
                                                    dispatchEvent(new AdEvent(EventType.RENDERED));
                                                }
                                                return response;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Logger2.error(MraidAdRenderer.class.getSimpleName(), "Exception intercepting and fetching image for URL " + url);
                                            e.printStackTrace();
                                            // On failure the connection is closed and the request
                                            // falls through to the WebView's normal loading.
                                            // Non-200 responses fall through the same way.
                                            if(conn != null)
                                            {
                                                conn.disconnect();
                                            }
                                        }
                                    }
                                }

                                return super.shouldInterceptRequest(view, url);
                            }
                        }
                    });

                } catch (Exception e) {
                    Logger2.error(MraidAdRenderer.class.getSimpleName(), "Exception creating WebView: " + e.getMessage());
                    dispatchEvent(new AdEvent(EventType.FAILED_TO_LOAD, Reason.UNKNOWN));
                    return;
                }
            }
        });
    }

    @Override
    public View getView()
    {
        // Returns null after pause() has finished its delayed cleanup.
        return container;
    }

    @Override
    public void show()
    {
        // If the MRAID-ready flag is already set, show() fails the render instead of loading the
        // page again.
        if(mraidReady.get()) {
            renderFailed.set(true);
            dispatchEvent(new AdEvent(EventType.FAILED_TO_RENDER));
            return;
        }

        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Does nothing if load() has not yet created the WebView or if the views were
                    // torn down.
                    if (container != null && webView != null) {
                        container.addView(webView);
                        if (trackingEnabled) {
                            // Measurement script injection rewrites the stored HTML before it is
                            // loaded with the remote base URL.
                            mraidHtml = OmFacade.injectOmSdk(adId, mraidHtml);
                        }
                        webView.loadDataWithBaseURL(baseUrl, mraidHtml, "text/html", "utf-8", null);
                    }
                }
            }
        });
    }

    /**
     * Dismisses and notifies first, while the bridge and listeners still exist, then tears down.
     */
    @Override
    public void destroy() {
        dismissAndNotify();
        pause();
    }

    /**
     * Despite its name, this is a permanent teardown. destroyed stays true, so only the first call
     * does any work and later calls return at once.
     */
    @Override
    public void pause()
    {
        synchronized (lock)
        {
            if(destroyed.getAndSet(true))
            {
                //ALREADY DESTROYED!
                return;
            }

            clearListeners();

            if (trackingEnabled) {
                OmFacade.destroyFacade(adId);
            }
            if(session != null)
            {
                session.stop();
                session = null;
            }
            if(bridge != null)
            {
                // The bridge reference is handed to the task before the field is cleared, so its
                // destruction still runs on the main thread.
                new Handler(Looper.getMainLooper()).post(new FacadeDestroyTask(bridge));
                bridge = null;
            }

            ListenerRegistry.unregister(adId, activityListener);
            activityListener = null;

            if(sizeTimer != null)
            {
                sizeTimer.cancel();
                sizeTimer = null;
            }

            if(visibilityTimer != null)
            {
                visibilityTimer.cancel();
                visibilityTimer = null;
            }

            // Unregisters through the application context, matching the registration in the
            // constructor.
            if (context != null) {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            }

            volumeObserver = null;
            audioManager = null;
        }

        // View teardown runs one second later on the main thread. It detaches and destroys the
        // WebView and finally clears context, after which load(), openUrl() and getLocation() all
        // bail out.
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                    }

                    popupX = null;
                    popupY = null;

                    if (container != null) {
                        container.removeAllViews();
                        container = null;
                    }

                    closeButton = null;
                    resizeCloseButton = null;
                    bannerParent = null;

                    if (webView != null) {
                        // The WebView may sit in the container or elsewhere after expansion or
                        // resizing, so it is removed from whatever parent holds it before being
                        // destroyed.
                        if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) webView.getParent()).removeView(webView);
                        }

                        ViewUtils.destroyWebView(webView);
                        webView = null;
                    }

                    context = null;
                }
            }
        }, 1000);
    }

    @Override
    public void dismiss()
    {
        // Only the first call tells the creative it was dismissed. No event is dispatched here;
        // dismissAndNotify() does that.
        if(dismissed.getAndSet(true))
        {
            return;
        }
        synchronized (lock)
        {
            if(bridge != null)
            {
                bridge.evaluate("onAdDismissed()");
            }
        }
    }

    /**
     * Returns an expanded ad to its banner slot. Dispatches COLLAPSED, points the bridge back at
     * the original WebView and releases orientation, then rebuilds the view hierarchy on the main
     * thread.
     */
    public void collapse()
    {
        dispatchEvent(new AdEvent(EventType.COLLAPSED));

        synchronized (lock) {
            if(bridge != null)
            {
                bridge.setWebView(webView);
            }
        }

        ListenerRegistry.notifyExpandedAdCollapsedByAd(adId);
        // Passing true for shouldLock takes setOrientation's else branch, which requests
        // SCREEN_ORIENTATION_UNSPECIFIED. The "portrait" argument has no effect on the activity
        // here.
        setOrientation(true, "portrait");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (lock) {
                    // If the container is detached or already torn down, the whole runnable
                    // returns, including the banner-refresh notification below.
                    if(container == null
                            || container.getLayoutParams() == null
                            || container.getParent() == null
                            || webView == null)
                    {
                        return;
                    }

                    // The container is emptied of any expanded content and the close button, and
                    // only the original WebView is put back.
                    container.removeAllViews();

                    if (trackingEnabled) {
                        OmFacade.onCloseButtonRemoved(adId, closeButton);
                    }

                    container.addView(webView);

                    if (expandedWebView != null) {
                        ViewUtils.destroyWebView(expandedWebView);
                        expandedWebView = null;
                    }

                    if (popup != null) {
                        popup.dismiss();
                        popup = null;
                    }

                    popupX = null;
                    popupY = null;

                    if (bannerParent != null) {
                        bannerParent.addView(container);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        layoutParams.width = adWidth;
                        layoutParams.height = adHeight;
                        container.setLayoutParams(layoutParams);
                    }

                    if (trackingEnabled) {
                        OmFacade.onAdViewReplaced(adId, webView);
                    }

                    if (bridge != null) {
                        bridge.evaluate("onAdCollapsed()");
                    }
                }

                // Runs outside the lock, after the view hierarchy has been restored.
                ListenerRegistry.notifyShouldResumeBannerRefresh(adId);
            }
        });
    }

    // Used to return to a default state after a resize.
    public void restoreDefault()
    {
        // Unlike collapse(), this leaves expandedWebView untouched, dispatches no COLLAPSED event
        // and reports a size change only when a banner parent exists.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                synchronized (lock) {
                    if(container != null
                            && container.getLayoutParams() != null
                            && container.getParent() != null
                            && webView != null)
                    {
                        container.removeAllViews();

                        if (trackingEnabled) {
                            OmFacade.onCloseButtonRemoved(adId, resizeCloseButton);
                        }

                        container.addView(webView);

                        if (popup != null) {
                            popup.dismiss();
                            popup = null;
                        }

                        popupX = null;
                        popupY = null;

                        if (bannerParent != null) {
                            bannerParent.addView(container);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            layoutParams.width = adWidth;
                            layoutParams.height = adHeight;
                            container.setLayoutParams(layoutParams);

                            if (trackingEnabled) {
                                OmFacade.onAdSizeChanged(adId, webView);
                            }
                        }

                        if (bridge != null) {
                            bridge.evaluate("onAdCollapsed()");
                        }
                    }
                }
            }
        });
    }

    // Dismisses the ad on its own request and notifies listeners.
    public void dismissAndNotify()
    {
        // dismiss() is once-guarded, but the registry notification, DISMISSED event and listener
        // clearing below run on every call.
        dismiss();
        ListenerRegistry.notifyAdDismissedByAd(this.adId);
        dispatchEvent(new AdEvent(EventType.DISMISSED));
        clearListeners();
    }

    // Returns the on-screen position and size of the ad container.
    public Bounds getLocation()
    {
        // Returns (0,0,0,0) when there is no context, container or parent, or when measuring
        // fails. While a popup exists, its stored offsets are used, with a null offset read as 0.
        // For example, popupX 40 and popupY null give (40, 0, width, height).
        synchronized (MraidAdRenderer.this.lock)
        {
            Bounds dismissButtonLocation = new Bounds(0,0,0,0);

            if (context == null || container == null || container.getParent() == null)
            {
                return dismissButtonLocation;
            }

            if(popup != null)
            {
                return new Bounds((popupX == null) ? 0 : popupX, (popupY == null) ? 0 : popupY, container.getWidth(), container.getHeight());
            }

            ViewGroup contentView = ViewUtils.getContentView(context);

            if (contentView == null)
            {
                return dismissButtonLocation;
            }

            try
            {
                Rect visibleRect = ViewUtils.getVisibleRect(contentView, container);

                dismissButtonLocation = new Bounds(visibleRect.left, visibleRect.top, container.getWidth(), container.getHeight());
            }
            catch(Exception e)
            {
            }

            return dismissButtonLocation;
        }
    }

    /**
     * Registry listeners are notified even for interstitials. An activity's orientation is changed
     * only for non-interstitial ads whose current context is an Activity.
     */
    public void setOrientation(boolean shouldLock, String direction)
    {
        ListenerRegistry.notifyOrientationRulesChanged(adId, shouldLock, direction);

        if (adType == AdFormat.INTERSTITIAL) {
            // Orientation property changes should not attempt to change the orientation of an interstitial
            // because they are always covering the whole screen anyway
            return;
        }

        Activity realActivity;
        synchronized (lock) {
            if(context == null || !(context instanceof Activity))
            {
                return;
            }
            realActivity = (Activity)context;
        }

        // Unlocked requests follow direction: "portrait" forces portrait, "landscape" forces
        // landscape, and any other value clears the request. A locked request always clears it.
        if(!shouldLock)
        {
            switch(direction)
            {
                case "portrait":
                    realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case "landscape":
                    // Keeps reverse landscape if the activity already asked for it, so the display
                    // does not flip 180 degrees.
                    if (realActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                    {
                        realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                    else
                    {
                        realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                default:
                    realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
        else
        {
            realActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public boolean wasRecentlyTouched()
    {
        // The window is one second. For example, a touch at 10 000 ms checked at 10 800 gives 800
        // < 1000, which is true, but checked at 11 000 it is false. With no touch recorded, the
        // stored 0 makes the difference huge, so the result is false.
        return (System.currentTimeMillis() - lastTouchTime.get()) < 1000;
    }

    // Expands the ad to full screen, showing the creative at expandUrl in a new WebView when one is
    // given, else the current creative.
    public void expandAd(final String expandUrl, int width, int height, final boolean useCloseButton, boolean disableBackButton, final String lockedOrientation)
    {
        // Runs on a new thread because the creative fetch blocks until the HTTP result arrives.
        // The view work is then posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder html = new StringBuilder();

                // With an empty expandUrl the builder stays empty and no fetch is made.
                if (!TextUtils.isEmpty(expandUrl)) {
                    HttpTask httpTask = new HttpTask(expandUrl, HttpTask.HttpMethod.GET, null);
                    httpTask.run();
                    TaskResult<String> result = httpTask.waitForResult();
                    httpTask.destroy();

                    Context currentContext;
                    // context may be swapped or cleared concurrently, so it is read once under
                    // lock and then used as a local.
                    synchronized (lock) {
                        currentContext = context;
                    }
                    String template = (currentContext == null) ? null : ViewUtils.readAsset(currentContext, "valvonex/mraid/mraid.html");

                    // A failed fetch or a missing template abandons the expansion after logging.
                    // No event is dispatched.
                    if (!result.isSuccess() || TextUtils.isEmpty(template)) {
                        Logger2.warn(MraidAdRenderer.class.getSimpleName(), "Cannot expand ad because expanded creative could not be loaded from " + expandUrl);
                        return;
                    }

                    html.append(template.replace("MACRO_VALVONEX_MRAID_AD", result.result));
                }

                // The third argument is true when no locked orientation is given, and the fourth
                // inverts useCloseButton.
                new Handler(Looper.getMainLooper()).post(new ExpandRunnable(MraidAdRenderer.this, html,
                        TextUtils.isEmpty(lockedOrientation), lockedOrientation, !useCloseButton));
            }
        }).start();
    }

    // Resizes the ad to the given size in px, placed at the given offset from its current position.
    public void resizeAd(int width, int height, int offsetX, int offsetY, int allowOffscreen, int customClosePosition)
    {
        // The new position is the current on-screen location plus the requested offsets.
        Bounds location = getLocation();
        int x = location.left + offsetX;
        int y = location.top + offsetY;

        synchronized (lock) {
            if (allowOffscreen == 0 && context != null) {
                // Clamps the ad into the screen. For example, screen width 1080 and width 600 with
                // x = 300 + 400 = 700 gives min(700, 480) = 480. If width exceeds the screen, the
                // negative bound is raised to 0.
                x = Math.max(0, Math.min(x, ViewUtils.getScreenWidth(context) - width));
                y = Math.max(0, Math.min(y, ViewUtils.getScreenHeight(context) - height));
            }
        }

        // Close button position: 0 top-left, 1 top-right, 2 center, 3 bottom-left, 4 bottom-right,
        // 5 top-center, 6 bottom-center.
        int rule1;
        int rule2;
        // Position 1 and any value outside 0 to 6 fall to the default, top-right.
        switch (customClosePosition) {
            case 0: rule1 = RelativeLayout.ALIGN_PARENT_TOP; rule2 = RelativeLayout.ALIGN_PARENT_LEFT; break;
            case 2: rule1 = RelativeLayout.CENTER_VERTICAL; rule2 = RelativeLayout.CENTER_HORIZONTAL; break;
            case 3: rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM; rule2 = RelativeLayout.ALIGN_PARENT_LEFT; break;
            case 4: rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM; rule2 = RelativeLayout.ALIGN_PARENT_RIGHT; break;
            case 5: rule1 = RelativeLayout.ALIGN_PARENT_TOP; rule2 = RelativeLayout.CENTER_HORIZONTAL; break;
            case 6: rule1 = RelativeLayout.ALIGN_PARENT_BOTTOM; rule2 = RelativeLayout.CENTER_HORIZONTAL; break;
            default: rule1 = RelativeLayout.ALIGN_PARENT_TOP; rule2 = RelativeLayout.ALIGN_PARENT_RIGHT; break;
        }

        // The actual resize happens on the main thread, with the two layout rules placing the
        // close button.
        new Handler(Looper.getMainLooper()).post(new ResizeRunnable(this, width, height, rule1, rule2, x, y));
    }

    // Fails the ad on the creative's request.
    public void failAd(Reason reason)
    {
        // Setting the failed flag first keeps a pending delayed render task from reporting
        // RENDERED afterwards.
        renderFailed.set(true);
        dispatchEvent(new AdEvent(EventType.FAILED_TO_RENDER, reason));
    }

    // Opens the URL in the web browser.
    public void openUrl(String url)
    {
        synchronized (lock) {
            if (context == null) {
                return;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(browserIntent);
        }
    }

    /**
     * Builds the response served for mraidUrl from the bundled script. It also schedules a second
     * bundled script to be injected into webView after 500 ms. Returns null if the response cannot
     * be built, so the caller falls back to normal loading.
     */
    private WebResourceResponse buildMraidResponse()
    {
        String insertJs = ViewUtils.readAsset(context, "valvonex/mraid/limited_mraid.js");

        ViewUtils.injectScriptDelayed(webView, insertJs, 500L);

        String mraidJs = ViewUtils.readAsset(context, "valvonex/mraid/mraid.js");

        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(mraidJs.getBytes(Charset.forName("UTF-8")));

            return new WebResourceResponse("application/javascript", "utf-8", bais);
        }
        catch(Exception e)
        {

        }

        return null;
    }
}
