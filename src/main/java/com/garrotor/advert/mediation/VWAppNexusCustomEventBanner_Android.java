/*
 * Serves a banner request from the AppNexus mediation controller by building this SDK's AdView and
 * reporting the outcome back to that controller. requestAd stops with MEDIATED_SDK_UNAVAILABLE and
 * returns null if the SDK is off, the partner keyword is empty or the app is in the background.
 * Otherwise it maps the requested width and height to one of three ad sizes and requests an ad
 * built from the extras. The adapter registers itself as the view's listener, so load, error and
 * no-fill callbacks are forwarded to the controller saved in requestAd, and only once both the
 * controller and the view are set.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Keep;

import com.appnexus.opensdk.MediatedBannerAdView;
import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.AppStateChecker;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.R;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.tracking.AdRequestTracker;
import com.garrotor.advert.Logger;
import com.garrotor.advert.internal.SdkUtils;

@Keep
public class VWAppNexusCustomEventBanner_Android extends BaseBannerAdapter implements MediatedBannerAdView, AdListener, OnLeaveApplicationListener {

    /**
     * Saved by requestAd and read by every callback; while it is null, the callbacks report
     * nothing.
     */
    private MediatedBannerAdViewController controller = null;
    private AdView adView;
	private static final String TAG = "VWAppNexusCustomEventBanner_Android";

	@Override
    public View requestAd(MediatedBannerAdViewController controller, Activity activity, String partnersConfigJson, String verveAdSdkParms, int width, int height, TargetingParameters targetingParameters) {

        MediationGuard.guard(activity, this.getClass());

        this.controller = controller;

        if (!VerveAdSDK.isOn(activity)) {
            Logger.error(activity.getString(R.string.error_mediation_sdkOff, TAG));
            if (this.controller != null) {
                this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
            }
            return null;
        }
        // Only tells whether partner configuration text was supplied; this flag goes to
        // getAndValidateExtras together with the targeting parameters.
        boolean areAppNexusParamsPresent = !TextUtils.isEmpty(partnersConfigJson);

        final AppNexusExtras appNexusExtras = getAndValidateExtras(activity, TAG, areAppNexusParamsPresent, targetingParameters);
        final String partnerKeyword = getAndValidatePartnerKeyword(activity, TAG, partnersConfigJson, appNexusExtras);
        if(TextUtils.isEmpty(partnerKeyword)) {
            Logger.error(activity.getString(R.string.error_mediation_partnerKeywordEmpty, TAG));
            if (this.controller != null) {
                this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
            }
            return null;
        }

        // Checked after the keyword, so a background request with an empty keyword logs the
        // keyword error instead.
        if (AppStateChecker.isInBackground()) {
            Logger.error(activity.getString(R.string.error_mediation_request_attempted_in_background, TAG));
            if (this.controller != null) {
                this.controller.onAdFailed(ResultCode.MEDIATED_SDK_UNAVAILABLE);
            }
            return null;
        }
        Logger.info(activity.getString(R.string.info_mediation_partnerKeyword, TAG, partnerKeyword));

        // The view is created only after all three early checks pass, so a failed check leaves no
        // view behind.
        adView = new AdView(activity);
        adView.setId(R.id.verve_appnexus_banner_ad_view);

        // Only exact width and height pairs match; any other pair leaves adSize null.
        AdSize adSize = null;
        if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
            adSize = AdSize.BANNER;
        } else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
            adSize = AdSize.TABLET_BANNER;
        } else if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
            adSize = AdSize.MEDIUM_RECTANGLE;
            // Overrides the banner id set above, so a medium rectangle view gets its own id.
            adView.setId(R.id.verve_appnexus_rect_ad_view);
        }

        // Tracking runs before the size check, so a request with an unsupported size is still
        // tracked.
        AdRequestTracker.getInstance().trackMediationRequest(activity, VWAppNexusCustomEventBanner_Android.class.getSimpleName(), verveAdSdkParms, partnersConfigJson, width + "x" + height);
        adView.setAdKeyword(partnerKeyword);
        adView.setAdListener(this);
        adView.setOnLeaveAppListener(this);

        // With no matching size the view is still returned, but the controller gets
        // INVALID_REQUEST and no ad is requested.
        if (adSize == null) {
            Logger.error(activity.getString(R.string.error_appNexus_sizeError, TAG, width, height));

            if (this.controller != null) {
                this.controller.onAdFailed(ResultCode.INVALID_REQUEST);
            }

        } else {
            adView.setAdSize(adSize);
            // buildAdRequest copies the stored extras and marks the request as mediated.
            adView.requestAd(appNexusExtras.buildAdRequest());
        }
        return adView;
    }

    @Override
    public void onAdLoaded(com.garrotor.advert.AdResponse adResponse) {
        if (controller != null && adView != null) {
            Logger.info(adView.getContext().getString(R.string.info_appNexus_adLoaded, TAG));
            controller.onAdLoaded();
        }

    }

    @Override
    public void onAdError(AdError adError) {
        if (controller != null && adView != null) {
            Logger.error(adView.getContext().getString(R.string.error_appNexus_adError, TAG, adError.getCause().getMessage()));
            // The ad error is converted into an AppNexus result code by SdkUtils.toResultCode.
            controller.onAdFailed(SdkUtils.toResultCode(adError));
        }
    }

    @Override
    public void onAdPageFinished() {

    }

	@Override
	public void onNoAdReturned(final AdResponse adResponse) {

		if (controller != null && adView != null) {
			Logger.info(adView.getContext().getString(R.string.info_appNexus_noAdReturned, TAG));
			// An empty response is reported as a failure to fill, not as an error.
			controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
		}
	}

    @Override
    public void onLeaveApplication() {
        // Only logs; the controller is not notified when the user leaves the app.
        if (adView != null) {
            Logger.info(adView.getContext().getString(R.string.info_appNexus_applicationLeave, TAG));
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void destroy() {

    }

    public void onDestroy() {

    }

}
