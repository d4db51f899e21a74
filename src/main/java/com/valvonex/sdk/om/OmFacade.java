package com.valvonex.sdk.om;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.iab.omid.library.vrtcal.Omid;
import com.valvonex.sdk.ad.Ad;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.mraid.MraidAdRenderer;
import com.valvonex.sdk.util.Logger2;
import com.valvonex.sdk.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/** Facade for the Open Measurement SDK */
public abstract class OmFacade {
    /**
     * Log tag for the static entry points; destroyFacade logs some lines under the
     * AbstractOmFacade tag.
     */
    private static final String TAG = "OmFacade";

    // Synchronize access to static fields
    private static final Map<String, AbstractOmFacade> facadesByRequestId = new HashMap<>();

    /**
     * Latches to true once Omid reports active and is never reset afterward.
     */
    private static final AtomicBoolean omActive = new AtomicBoolean(false);

    /**
     * Activates the Open Measurement SDK on the main thread unless it is already active.
     * It is okay to call this more than once.
     */
    public static void initOmSdk(final Context context) {
        Logger2.debug(TAG, "initOmSdk() called");

        // Activate on the main thread
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (Omid.isActive()) {
                    Logger2.info(TAG, "OM SDK is already active.  Will not activate again.");

                    return;
                }

                try {
                    Logger2.debug(TAG, "Attempting to activate OM SDK");

                    Omid.activate(context.getApplicationContext());

                } catch (Exception e) {
                    Logger2.error(TAG, "Exception initializing OM SDK: " + e.toString());
                }
            }
        });
    }

    /**
     * Create the facade matching the ad's renderer type and store it under the request id.
     */
    public static void createFacade(String requestId, Ad ad, String partnerName, String omSdkUrl) {
        Logger2.debug(TAG, "create() called with requestId=" + requestId + ", partnerName=" + partnerName + ", omSdkUrl=" + omSdkUrl);

        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(partnerName) || (ad == null)) {
            Logger2.warn(TAG, "Cannot create OmFacade instance because a required parameter is null");

            return;
        }

        AbstractOmFacade facadeInstance = null;

        if (ad instanceof MraidAdRenderer) {
            facadeInstance = new DisplayOmFacade(partnerName, omSdkUrl);

        } else if (ad instanceof WebViewVastAdRenderer) {
            facadeInstance = new WebViewVideoOmFacade(partnerName, omSdkUrl);

        } else {
            Logger2.warn(TAG, "Cannot create OmFacade instance because the renderer type " + ad.getClass().getName() + " is unknown to OmFacade");
        }

        if (facadeInstance != null) {
            synchronized (facadesByRequestId) {
                facadesByRequestId.put(requestId, facadeInstance);
            }
        }
    }

    /** Inject the OM SDK into the creative markup */
    public static String injectOmSdk(String requestId, String creativeMarkup) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        return (facadeInstance != null) ? facadeInstance.injectOmSdk(creativeMarkup) : creativeMarkup;
    }

    /** Callback invoked when an ad renderer has finished creating its ad view */
    public static void onAdViewReady(String requestId, View adView) {
        Logger2.debug(TAG, "onAdViewReady() called with requestId=" + requestId);

        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onAdViewReady(adView);
        }
    }

    /** Callback invoked when an ad has completed loading */
    public static void onAdLoaded(String requestId) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onAdLoaded();
        }
    }

    /** Callback invoked when an ad impression has occurred */
    public static void onAdShown(String requestId) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onAdShown();
        }
    }

    /** Callback invoked when a close button is added */
    public static void onCloseButtonAdded(String requestId, View closeButtonView) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onCloseButtonAdded(closeButtonView);
        }
    }

    /** Callback invoked when a close button is removed */
    public static void onCloseButtonRemoved(String requestId, View closeButtonView) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onCloseButtonRemoved(closeButtonView);
        }
    }

    /** Callback invoked when a banner ad's size has changed */
    public static void onAdSizeChanged(String requestId, View adView) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onAdSizeChanged(adView);
        }
    }

    /** Inform the facade that an ad view has been replaced with a new ad view */
    public static void onAdViewReplaced(String requestId, View newAdView) {
        AbstractOmFacade facadeInstance = getFacade(requestId);

        if (facadeInstance != null) {
            facadeInstance.onAdViewReplaced(newAdView);
        }
    }

    /**
     * Returns null while OM is inactive, even if a facade is stored for the id, so every forwarded
     * callback becomes a no-op.
     */
    public static AbstractOmFacade getFacade(String requestId) {
        if (!OmFacade.isOmActive()) {
            return null;
        }

        synchronized (facadesByRequestId) {
            return facadesByRequestId.get(requestId);
        }
    }

    /** Stop the ad session and do any necessary cleanup */
    public static void destroyFacade(String requestId) {
        Logger2.debug(TAG, "destroy() called");

        // Found through getFacade, so when OM is inactive the session is not finished, although
        // the map entry is still removed.
        final AbstractOmFacade facade = getFacade(requestId);

        if (facade != null) {
            Logger2.debug("AbstractOmFacade", "destroy() called");

            // Finish the ad session on the main thread
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // adEvents is cleared before finish so that no event is sent to a finished
                    // session.
                    synchronized (facade.sessionLock) {
                        facade.adEvents = null;

                        if (facade.adSession != null) {
                            facade.adSession.finish();
                            facade.adSession = null;

                            Logger2.debug("AbstractOmFacade", "OM adSession finished");
                        }
                    }
                }
            });
        }

        synchronized (facadesByRequestId) {
            facadesByRequestId.remove(requestId);
        }
    }

    /** Whether the OM SDK is active */
    protected static boolean isOmActive() {
        if (omActive.get()) {
            // Once we see the SDK is active we will just return true and skip the extra call
            return true;
        }

        // Query Omid.isActive() in the background with a 100 ms timeout
        return ViewUtils.runWithTimeout(new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                omActive.set(Omid.isActive());

                if (!omActive.get()) {
                    Logger2.debug(TAG, "OM is not active");
                }

                return omActive.get();
            }
        }), 100L, Boolean.FALSE);
    }
}
