/*
 * Serves a Verve banner through MoPub's custom banner event. loadBanner rejects the request unless
 * the context implements VerveAdHandler, width and height parse as integers, a partner keyword is
 * found and the size is one of three fixed banner sizes; only then does it create the AdView and
 * request an ad. The view, the handler and the MoPub listener are kept in fields, so the activity
 * can forward onResume and onPause and onInvalidate can detach everything. Each ad callback checks
 * the stored listener for null, so events after onInvalidate or after a rejected load are dropped.
 */
package com.mopub.mobileads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Category;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.mediation.VerveActivityListener;
import com.garrotor.advert.mediation.VerveAdHandler;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.Map;

public class VerveBanner extends CustomEventBanner implements AdListener, OnLeaveApplicationListener, VerveActivityListener {

    private static final String AD_WIDTH_KEY = "ad_width";
    private static final String AD_HEIGHT_KEY = "ad_height";

    private AdView adView;
    private VerveAdHandler adHandler;
    private CustomEventBannerListener listener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        Map<String, String> params = Utils.getServerParams(serverExtras);

        VerveExtras extras = getExtras(localExtras);
        String keyword = Utils.getPartnerKeyword(context, "VerveBanner", params, extras);

        // The checks short-circuit: a context that is not a handler skips the dimension check and
        // its log messages, and an empty keyword is tested last.
        if (!isHandlerContext(context) || !hasValidDimensions(params) || TextUtils.isEmpty(keyword)) {
            listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else {

            // parseInt cannot throw here, because hasValidDimensions has already parsed both
            // values successfully.
            int width = Integer.parseInt(params.get(AD_WIDTH_KEY));
            int height = Integer.parseInt(params.get(AD_HEIGHT_KEY));

            AdSize adSize;
            // Both numbers must match one size exactly: if the width equals BANNER's but the
            // height does not, the other sizes are tried, and a pair matching none of them fails
            // before any field is set.
            if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
                adSize = AdSize.BANNER;
            } else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
                adSize = AdSize.TABLET_BANNER;
            } else if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
                adSize = AdSize.MEDIUM_RECTANGLE;
            } else {
                Logger.log("MoPub mediation: unsupported size " + width + "x" + height);
                listener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            // The listener is stored only on this successful path, so callbacks from earlier
            // rejected loads never reach MoPub.
            this.listener = listener;

            // The cast cannot fail because isHandlerContext returned true. Registering this
            // adapter lets the activity call onResume and onPause below.
            adHandler = (VerveAdHandler)context;
            adHandler.setActivityListener(this);

            adView = new AdView(context);

            adView.setAdKeyword(keyword);
            adView.setAdSize (adSize);
            adView.setAdListener(this);
            adView.setOnLeaveAppListener(this);

            // The result arrives asynchronously through onAdLoaded, onAdError or onNoAdReturned.
            adView.requestAd (extras.getAdRequest());

        }
    }

    /**
     * Returns whether the context implements VerveAdHandler. In a debuggable app it also shows a
     * dialog, so the missing interface is visible during development and not only in the log.
     */
    private boolean isHandlerContext (Context context) {
        boolean isHandler = context instanceof VerveAdHandler;

        if (!isHandler) {

            Logger.logError("VerveAdHandler interface must be implemented !!!");

            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                new AlertDialog.Builder(context)
                        .setTitle ("Implementation Error")
                        .setMessage ("VerveAdHandler interface must be implemented in order to notify the ad about the Activity lifecycle!")
                        .create ().show ();
            }

        }

        return isHandler;
    }

    /**
     * Both keys are checked even after the first one fails, so every problem is logged in one
     * pass. A key present with a null value still counts as invalid, because parseInt(null) throws
     * NumberFormatException.
     */
    private boolean hasValidDimensions(Map<String, String> serverExtras) {
        boolean valid = true;

        if(!serverExtras.containsKey(AD_WIDTH_KEY)) {
            Logger.logError("VerveBanner - " + AD_WIDTH_KEY + " parameter is missing !");
            valid = false;
        } else {
            try {
                Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
            } catch (NumberFormatException e) {
                Logger.logError("VerveBanner - " + AD_WIDTH_KEY + " is not an integer !");
                valid = false;
            }
        }

        if(!serverExtras.containsKey(AD_HEIGHT_KEY)) {
            Logger.logError("VerveBanner - " + AD_HEIGHT_KEY + " parameter is missing !");
            valid = false;
        } else {
            try {
                Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
            } catch (NumberFormatException e) {
                Logger.logError("VerveBanner - " + AD_HEIGHT_KEY + " is not an integer !");
                valid = false;
            }
        }

        return valid;
    }

    private VerveExtras getExtras (Map<String, Object> localExtras) {

        VerveExtras extras;

        // Extras passed by the app under this key are used when they have the right type;
        // otherwise empty defaults are built.
        Object localExtra = localExtras.get("Verve Ad Network");

        if (localExtra != null && localExtra instanceof VerveExtras) {
            extras = (VerveExtras)localExtra;
        } else {
            extras = new VerveExtras();
        }

        // The category is filled in on the object the app supplied, so that object is changed in
        // place.
        if (extras.getCategory() == null) {
            extras.setCategory(Category.UNKNOWN);
        }

        return extras;
    }

    /**
     * This is a no-op before a successful load and after onInvalidate, because adView is null
     * then.
     */
    public void onResume() {
        if (adView != null) {
            adView.onResume();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.onPause();
        }
    }

    // MoPub CustomEventBanner

    @Override
    protected void onInvalidate() {
        Logger.log("MoPub mediation: destroy banner");

        // The request is cancelled and the listener removed before the reference is dropped, so a
        // late response cannot call back into this adapter.
        if (adView != null) {
            adView.cancelAdRequest();
            adView.setAdListener(null);

            adView = null;
        }

        if (adHandler != null) {
            // The activity stops forwarding lifecycle calls to this adapter.
            adHandler.setActivityListener(null);
            adHandler = null;
        }

        listener = null;
    }

    // Verve AdListener

    @Override
    public void onAdLoaded(AdResponse response) {
        // adView is also required because it is the view handed to MoPub to display.
        if (listener != null && adView != null) {
            Logger.log("MoPub mediation: ad loaded");
            listener.onBannerLoaded(adView);
        }
    }

    @Override
    public void onAdError(AdError error) {
        if (listener != null) {
            Logger.log("MoPub mediation: ad error");
            // Network errors are reported as NETWORK_INVALID_STATE, while an empty response is
            // reported as NETWORK_NO_FILL.
            listener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    @Override
    public void onNoAdReturned(AdResponse response) {
        if (listener != null) {
            Logger.log("MoPub mediation: no ad returned");
            listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPageFinished() {
    }

    // OnLeaveApplicationListener

    @Override
    public void onLeaveApplication() {
        if (listener != null) {
            Logger.log("MoPub mediation: banner - onLeaveApplication()");
            listener.onLeaveApplication();
        }
    }
}
