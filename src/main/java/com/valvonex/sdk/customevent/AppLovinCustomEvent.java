package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ViewUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * This class is the VALVONEX custom event adapter for AppLovin ads.  It loads and displays AppLovin
 * banner and interstitial ads.
 *
 * A new AppLovinCustomEvent is created by the factory method getInstance(String parameters).  The
 * ad data passed to the load methods must be a JSON string with an "adUnitId" key.  Other
 * parameters are ignored.
 *
 * Banner:
 * - onAdLoaded callback: the ad view has been created
 * - onAdFailedToLoad callback: invalid parameters or error loading
 * - onAdShown callback: the ad has been successfully shown to the user
 * - onAdFailedToShow callback: the ad has not been shown to the user due to an error
 *
 * Interstitial:
 * - onAdLoaded callback: the ad has been loaded into memory
 * - onAdFailedToLoad callback: no ad to show or error loading
 */
public class AppLovinCustomEvent implements CustomEventBanner, CustomEventInterstitial {
    public static final String LOG_TAG = "AppLovinCustomEvent";
    /**
     * Static, so the AppLovin SDK is initialized at most once, across all instances of this class.
     */
    private static final AtomicBoolean isSdkInitialized = new AtomicBoolean(false);

    private Context context = null;
    private final Object lock = new Object();
    private MaxAdView adView = null;
    private ViewGroup valvonexBannerView = null;
    private MaxInterstitialAd interstitialAd = null;
    private CustomEventShowListener customEventShowListener = null;
    /**
     * Defaults of 320x50 dp. Every loadBannerAd call overwrites them from serverExtras.
     */
    private float bannerWidth = 320F;
    private float bannerHeight = 50F;
    /**
     * Time of the last reported banner click in ms. It is used to drop repeated clicks.
     */
    private long lastAdClickedEventTime = 0;

    protected AppLovinCustomEvent() {
    }

    /**
     * Get a new instance of the AppLovinCustomEvent object.
     *
     * @param params - ignored.
     * @return a new instance of AppLovinCustomEvent
     */
    public static AppLovinCustomEvent getInstance(String params) {
        return new AppLovinCustomEvent();
    }

    /**
     * Initialize the AppLovin SDK.  Only the first call initializes it.
     * @param context using the application Context is preferred.
     * @param adUnitIds unused.
     */
    public static void initSdk(Context context, List<String> adUnitIds) {
        // The flag is set before initialization runs. Concurrent callers therefore never both
        // initialize, and a failed initialization is never retried.
        if (isSdkInitialized.getAndSet(true)) {
            Log.d(LOG_TAG, "Will not initialize AppLovin SDK because it has "
                           + "already been initialized");
            return;
        }
        try {
            AppLovinSdk.getInstance(context).setMediationProvider("max");
            Logger2.info(LOG_TAG, "Initializing AppLovin SDK");
            AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    Log.v(LOG_TAG, "AppLovin onSdkInitialized()");
                }
            });
        }
        catch (Exception e) {
            // The failure is only logged; isSdkInitialized stays true.
            Log.w(LOG_TAG, "Exception initializing AppLovin SDK: " + e);
        }
    }

    /**
     * Load a banner ad.  Note that this alone does NOT show the ad, call showBannerAd()
     * to actually show the loaded ad.
     * @param context - the Context used to create the ad view.
     * @param loadListener - a listener for ad load events.
     * @param params - a JSON string with unique AppLovin parameters from the VALVONEX Portal
     * @param serverExtras - extra parameters; "valvonexAdWidth" and "valvonexAdHeight" give the banner size.
     * @param requestToken - a unique request token from the VALVONEX SDK
     */
    @Override
    public void loadBannerAd(Context context, CustomEventLoadListener loadListener, String params, Map<String, Object> serverExtras, String requestToken) {
        Log.v(LOG_TAG, "loadBannerAd() called with data='" + params + "'");
        try {
            synchronized (lock) {
                // The context is kept until the banner is shown or destroyed.
                this.context = context;
                // Both extras must be Doubles. A missing extra or another numeric type throws and
                // ends in the catch as CUSTOM_EVENT_ERROR, not INVALID_PARAM.
                bannerWidth = ((Double)serverExtras.get("valvonexAdWidth")).floatValue();
                bannerHeight = ((Double)serverExtras.get("valvonexAdHeight")).floatValue();
                // Malformed JSON also lands in the catch as CUSTOM_EVENT_ERROR.
                JSONObject json = new JSONObject(params);
                // optString returns "" for a missing key. An absent adUnitId is therefore treated
                // like an empty one.
                String adUnitId = json.optString("adUnitId");
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.i(LOG_TAG, "Cannot load AppLovin banner because adUnitId is empty");
                    loadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                    return;
                }
                MaxAdFormat format = MaxAdFormat.BANNER;
                // Sizes are rounded first, so 300.4 x 249.6 dp still selects MREC. Every other
                // size uses the BANNER format.
                if (Math.round(bannerWidth) == 300
                  && Math.round(bannerHeight) == 250) {
                    format = MaxAdFormat.MREC;
                }
                adView = new MaxAdView(adUnitId, format, context);
                final int widthPixels = ViewUtils.dpToPx(context, bannerWidth);
                final int heightPixels = ViewUtils.dpToPx(context, bannerHeight);
                adView.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));
                adView.setBackgroundColor(Color.TRANSPARENT);
                adView.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", requestToken);
                // Load success is reported once the view exists, but no ad has been requested yet.
                // The request happens in showBannerAd, so its errors surface as onAdFailedToShow.
                loadListener.onAdLoaded();
            }
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin banner: " + e);
            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    /**
     * Show a banner ad that has been previously loaded.
     * @param valvonexBannerView - non-null reference to a ViewGroup into which the ad will be placed.
     * @param showListener     - non-null reference to a listener for banner events.
     */
    @Override
    public void showBannerAd(ViewGroup valvonexBannerView, CustomEventShowListener showListener) {
        synchronized (lock) {
            // destroy() clears context and adView, so this check also rejects a show after
            // destroy.
            if (context == null || adView == null) {
                Log.v(LOG_TAG, "Cannot show AppLovin banner because it has not been loaded");
                showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                return;
            }
            this.valvonexBannerView = valvonexBannerView;
            try {
               // The listener is set before loadAd() so callbacks from this load reach it.
               adView.setListener(new MaxAdViewAdListener() {
                   @Override
                   public void onAdLoaded(MaxAd ad) {
                       Log.v(LOG_TAG, "AppLovin onAdLoaded() called");
                       // Call stopAutoRefresh() to ensure that the ad does not refresh.
                       try {
                           adView.stopAutoRefresh();
                       }
                       catch (Exception e) {
                           Log.w(LOG_TAG, "Exception disabling AppLovin banner refresh: " + e);
                       }
                       // onAdShown is only reported once the banner has been added to the
                       // publisher's view.
                       if (addBannerToUi()) {
                           // addBannerToUi waits up to 2000 ms for the view to be attached. Only
                           // then is the show reported.
                           showListener.onAdShown();
                       }
                       else {
                           showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                       }
                   }

                   @Override
                   public void onAdDisplayed(MaxAd ad) {
                       Log.v(LOG_TAG, "AppLovin onAdDisplayed() called");
                   }

                  @Override
                   public void onAdExpanded(final MaxAd ad) {
                      Log.v(LOG_TAG, "AppLovin onAdExpanded() called");
                       showListener.onAdExpanded();
                   }

                   @Override
                   public void onAdCollapsed(final MaxAd ad) {
                       Log.v(LOG_TAG, "AppLovin onAdCollapsed() called");
                       showListener.onAdCollapsed();
                   }

                   @Override
                   public void onAdHidden(MaxAd ad) {
                       Log.v(LOG_TAG, "AppLovin onAdHidden() called");
                   }

                   @Override
                   public void onAdClicked(MaxAd ad) {
                       Log.v(LOG_TAG, "AppLovin onAdClicked() called");
                       // Ignore clicks reported within 500 ms of the previous one.
                       if (System.currentTimeMillis() - lastAdClickedEventTime > 500) {
                           showListener.onAdClicked();
                       }
                       // The time is updated even for ignored clicks. Clicks at 0, 400 and 800 ms
                       // therefore report only the first one.
                       lastAdClickedEventTime = System.currentTimeMillis();
                   }

                   @Override
                   public void onAdLoadFailed(String adUnitId, MaxError error) {
                       Log.v(LOG_TAG, "AppLovin onAdLoadFailed() called: " + error.getMessage());
                       // The banner request is made during show, so a failed request is reported
                       // as a show failure.
                       showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                   }

                   @Override
                   public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                       Log.v(LOG_TAG, "AppLovin onAdDisplayFailed() called: " + error.getMessage());
                       showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                   }
               });
               adView.loadAd();
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin banner: " + e);
                showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    /**
     * Load an interstitial ad.  After loading, call showInterstitialAd() to actually show the ad.
     *
     * @param context - must be of type Activity
     * @param loadListener - a non-null reference to an object to handle ad load events
     * @param params - a JSON string with unique AppLovin parameters from the VALVONEX Portal
     * @param serverExtras - extra parameters in a map object.  Not used.
     * @param requestToken - a unique request token from the VALVONEX SDK
     */
    @Override
    public void loadInterstitialAd(Context context, CustomEventLoadListener loadListener, String params, Map<String, Object> serverExtras, String requestToken) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with data='" + params + "'");
        // We only support interstitial ads if we have an Activity context
        if (!(context instanceof Activity)) {
            Log.v(LOG_TAG, "Cannot load AppLovin interstitial because context is not of type Activity");
            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }
        try {
            JSONObject json = new JSONObject(params);
            String adUnitId = json.optString("adUnitId");
            if (TextUtils.isEmpty(adUnitId)) {
                Log.i(LOG_TAG, "Cannot load AppLovin interstitial because adUnitId is empty");
                loadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                return;
            }
            synchronized (lock) {
                // Keep the interstitial object in a field in order to be able to show it later.
                interstitialAd = new MaxInterstitialAd(adUnitId, (Activity)context);
                // The VALVONEX request token is attached to this ad object as a local extra
                // parameter.
                interstitialAd.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", requestToken);
                // Load events go to the loadListener captured from this call. Show events go to
                // customEventShowListener, which is set later by showInterstitialAd.
                interstitialAd.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdLoaded()");
                        if (loadListener != null) {
                            loadListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed()");
                        // customEventShowListener is null before showInterstitialAd and after
                        // destroy(). Events arriving at those times are dropped.
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdHidden()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdClicked()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed(): " + error);
                        if (loadListener != null) {
                            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed(): " + error);
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                   }
                });
                interstitialAd.loadAd();
            }
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin interstitial: " + e);
            loadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    /**
     * Show an interstitial ad that has been loaded using loadInterstitialAd().  If no ad is ready,
     * the listener's onAdFailedToShow is called.
     * @param showListener a reference to an object to handle ad show events.
     */
    @Override
    public void showInterstitialAd(final CustomEventShowListener showListener) {
        // Synchronize because we are referencing the interstitialAd object, which may have been
        // set to null due to a destroy() call.
        synchronized (lock) {
            // The listener is stored before the readiness check, so it stays set even when this
            // show fails.
            customEventShowListener = showListener;
            try {
                // A show before the load has finished fails at once; it is neither queued nor
                // retried.
                if (interstitialAd == null || !interstitialAd.isReady()) {
                    if (showListener != null) {
                        showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }
                    return;
                }
                else {
                    interstitialAd.showAd();
                }
            }
            catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin interstitial: " + e);
                showListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    /**
     * Destroy the ad objects on the main thread and release the references held by this object.
     */
    @Override
    public void destroy() {
        // destroy() returns before the teardown runs. The teardown is posted to the main looper so
        // the views are removed and the ads destroyed on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Holding the lock means a concurrent load or show sees the references either
                    // before or after teardown, never half-cleared.
                    synchronized (lock) {
                        if (adView != null) {
                            adView.destroy();
                            adView = null;
                        }
                        if (valvonexBannerView != null) {
                            valvonexBannerView.removeAllViews();
                            valvonexBannerView = null;
                        }
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }
                        customEventShowListener = null;
                        // After this, showBannerAd fails until loadBannerAd is called again.
                        context = null;
                    }
                }
                catch (Exception e) {
                    Log.w(LOG_TAG, "Exception destroying AppLovin ad: " + e);
                }
            }
        });
    }

    /**
     * Add the AppLovin banner view to the publisher View.  This should
     * be run on the UI thread.
     * @return true for success false for failure.
     */
    private boolean addBannerToUi() {
        // adView and valvonexBannerView are checked again inside the task, because destroy() may
        // clear them before the task runs.
        final FutureTask<Boolean> addBannerTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (lock) {
                    if (adView == null || valvonexBannerView == null) {
                        Log.w(LOG_TAG, "Cannot show AppLovin banner because adView or valvonexBannerView is null");
                        return false;
                    }
                    // Existing children are removed first, so the publisher view holds only this
                    // ad.
                    valvonexBannerView.removeAllViews();
                    valvonexBannerView.addView(adView);
                    return true;
                }
            }
        });
        // Wait up to 2000 ms for the task; false if it does not complete.
        return (Boolean) ViewUtils.runOnUiThreadAndWait(addBannerTask, 2000L, Boolean.FALSE);
    }

    /**
     * Get the current string version
     */
    public static String getVersion() {
        return "11.3.1";
    }
}
