package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.util.SdkConfig;

/**
 * Custom event class for mediating Valvonex demand in AppLovin.
 */
public class AppLovinValvonexCustomEvent extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter {
    private static final String LOG_TAG = "AppLovinVrtCustomEvent";
    /**
     * Static, so one lock guards initAttempted and initResult across every adapter instance in the
     * process.
     */
    private static final Object lock = new Object();
    /**
     * Set once and never reset, so ValvonexSdk.init runs at most once per process, even if that
     * attempt fails.
     */
    private static boolean initAttempted = false;
    /**
     * Stays null while initialization is pending, then becomes TRUE or FALSE from the SDK
     * callback. Waiters loop until it is non-null or their wait time has passed.
     */
    private static Boolean initResult = null;

    /**
     * Kept so onDestroy can release the banner view.
     */
    ValvonexBanner banner = null;
    private ValvonexInterstitial interstitial = null;

    public AppLovinValvonexCustomEvent(final AppLovinSdk appLovinSdk) {
        super(appLovinSdk);
    }

    /**
     * Valvonex initialization is put off until the first load, because app_id only arrives with the
     * response parameters. MAX is therefore told DOES_NOT_APPLY right away.
     */
    @Override
    public void initialize(final MaxAdapterInitializationParameters maxAdapterInitializationParameters,
                           final Activity activity, final OnCompletionListener onCompletionListener) {
        onCompletionListener.onCompletion(InitializationStatus.DOES_NOT_APPLY, "");
    }

    /**
     * Parses the ids, makes sure the SDK is initialized, then loads a banner and forwards its
     * events to MAX.
     */
    @Override
    public void loadAdViewAd(final MaxAdapterResponseParameters maxAdapterResponseParameters, final MaxAdFormat maxAdFormat,
                             final Activity activity, final MaxAdViewAdapterListener listener) {

        Log.v(LOG_TAG, "loadAdViewAd() called"
                + " with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());

        // Parse parameters
        int appId;
        int zoneId;
        // Both ids must be plain decimal integers. For example, "1234" parses, while "12a", an
        // empty string or a missing value throws. Any throw reports INVALID_CONFIGURATION and no
        // banner is created.
        try {
            appId = Integer.parseInt(maxAdapterResponseParameters.getServerParameters().getString("app_id"));
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
            listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        // Blocks the calling thread until initialization reports a result or the wait time has
        // passed. The load then goes ahead whether initialization succeeded or failed.
        initSdkIfNeeded(activity, appId);

        // Create VALVONEX banner
        Log.v(LOG_TAG, "Loading VALVONEX banner");
        banner = new ValvonexBanner(activity);

        // Null when the publisher set no VALVONEX_REQUEST_TOKEN extra; the null is passed through as
        // is.
        String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
        banner.setRequestToken(requestToken);

        banner.setAdListener(new ValvonexBannerListener() {
            @Override
            public void onAdLoaded(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                // MAX gets loaded and displayed back to back, because the banner has no separate
                // display callback here.
                listener.onAdViewAdLoaded(banner);
                listener.onAdViewAdDisplayed();
            }

            @Override
            public void onAdFailed(ValvonexBanner banner, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailed() called: " + reason);
                // Every Valvonex failure reason becomes NO_FILL; the reason itself is only logged.
                listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdClicked(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                listener.onAdViewAdClicked();
            }

            @Override
            public void onAdExpanded(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdExpanded() called");
                listener.onAdViewAdExpanded();
            }

            @Override
            public void onAdCollapsed(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdCollapsed() called");
                listener.onAdViewAdCollapsed();
            }

            // Video events have no MAX banner counterpart, so they are only logged.
            @Override
            public void onAdVideoStarted(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdVideoStarted() called");
            }

            @Override
            public void onAdVideoCompleted(ValvonexBanner banner) {
                Log.v(LOG_TAG, "VALVONEX onAdVideoCompleted() called");
            }
        });

        // Load ad from VALVONEX
        banner.loadAd(zoneId);
    }

    /**
     * Same parse and init steps as the banner path. Showing happens later, in showInterstitialAd.
     */
    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   final Activity activity,
                                   final MaxInterstitialAdapterListener listener) {

        Log.v(LOG_TAG, "loadInterstitialAd() called"
                + " with maxAdapterResponseParameters=" + maxAdapterResponseParameters.getServerParameters().toString());

        // Parse parameters
        int appId;
        int zoneId;
        try {
            appId = Integer.parseInt(maxAdapterResponseParameters.getServerParameters().getString("app_id"));
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
            listener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        initSdkIfNeeded(activity, appId);

        // Create VALVONEX interstitial
        Log.v(LOG_TAG, "Loading VALVONEX interstitial");
        // Replaces any earlier interstitial reference. showInterstitialAd always shows the most
        // recently created one.
        interstitial = new ValvonexInterstitial(activity);

        String requestToken = (String) maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
        interstitial.setRequestToken(requestToken);

        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                listener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToLoad() called: " + reason);
                listener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdShown(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdShown() called");
                listener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial interstitial, Reason reason) {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToShow() called: " + reason);
                // Show failures are also reported to MAX as NO_FILL.
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                listener.onInterstitialAdClicked();
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial interstitial) {
                Log.v(LOG_TAG, "VALVONEX onAdDismissed() called");
                listener.onInterstitialAdHidden();
            }
        });

        // Load ad from VALVONEX
        interstitial.loadAd(zoneId);
    }

    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   final Activity activity,
                                   final MaxInterstitialAdapterListener listener) {
        Log.v(LOG_TAG, "showInterstitialAd() called");

        // Null if no load ran on this instance, or after onDestroy cleared it.
        if (interstitial == null) {
            Log.w(LOG_TAG, "Unable to show VALVONEX interstitial because interstitial it has not been loaded");
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
            return;
        }

        interstitial.showAd();
    }

    /**
     * Nulling the fields after destroy makes a later showInterstitialAd report a display failure
     * instead of touching a destroyed ad.
     */
    @Override
    public void onDestroy() {
        Log.v(LOG_TAG, "onDestroy() called");

        if (banner != null) {
            banner.destroy();
            banner = null;
        }

        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    /**
     * Only the first caller starts ValvonexSdk.init, so later appId values are ignored. Every caller
     * then waits on lock for the shared result.
     */
    public void initSdkIfNeeded(Context context, int appId) {
        Log.v(LOG_TAG, "initSdk() called with appId=" + appId);

        // We should only initialize the SDK once, but this method might be entered by two different threads at the
        // same time.  Use the lock object to ensure only one thread does the actual initialization.
        long waitEndTime = System.currentTimeMillis() + SdkConfig.getDefaultTimeout();
        synchronized (lock) {
            if (!initAttempted) {
                Log.v(LOG_TAG, "Initialization has not been attempted.  Initializing VALVONEX SDK.");

                // Set before init is called, so threads that enter after this one skip straight to
                // waiting.
                initAttempted = true;

                // Initialize VALVONEX SDK.  Callback may happen immediately, so synchronize each time.
                ValvonexSdk.init(context, appId, new ValvonexSdkListener() {
                    @Override
                    public void onSdkInitialized() {
                        Log.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                        synchronized (lock) {
                            initResult = Boolean.TRUE;
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onSdkFailedToInitialize(Reason reason) {
                        Log.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                        synchronized (lock) {
                            initResult = Boolean.FALSE;
                            lock.notifyAll();
                        }
                    }
                });
            }

            // Wait until initialization has finished or the wait time has passed
            while (initResult == null && System.currentTimeMillis() < waitEndTime) {
                try {
                    lock.wait(Math.max(1, waitEndTime - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public String getAdapterVersion() {
        // Both the adapter version and the SDK version report the same string.
        return "2.1.2";
    }

    @Override
    public String getSdkVersion() {
        return "2.1.2";
    }
}
