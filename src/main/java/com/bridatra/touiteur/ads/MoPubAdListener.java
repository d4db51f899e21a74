package com.bridatra.touiteur.ads;

import com.admarvel.android.ads.omwsdkconnector.OMWCustomBannerListener;
import com.bridatra.touiteur.log.TouiteurLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;

/**
 * Implementation of {@link BannerAdListener} methods, which forward MoPub Ad events to the OMW listener
 */
class MoPubAdListener implements BannerAdListener {

    /**
     * May be null; every callback checks it before forwarding.
     */
    OMWCustomBannerListener omwCustomBannerListener;

    public MoPubAdListener(OMWCustomBannerListener omwCustomBannerListener) {
        this.omwCustomBannerListener = omwCustomBannerListener;
    }

    /**
     * A banner Ad loaded callback. Called when this banner has loaded.
     * @param moPubView This instance of MoPubView.
     */
    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        TouiteurLog.d(MopubSDKConnector.class, "MoPub is loaded successfully");
        // Passes the MoPub view itself as the received ad view for the OMW side to display.
        if ( omwCustomBannerListener != null ) {
            omwCustomBannerListener.onBannerAdReceived(moPubView);
        }
    }

    /**
     * A banner Ad failed callback. Called when this banner can't load ad.
     * @param moPubView This instance of MoPubView.
     * @param moPubErrorCode This instance of Error Code in {@link MoPubErrorCode}
     */
    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        // The MoPub error code is only logged; the OMW listener always receives 205, so the cause
        // is not passed on.
        TouiteurLog.d(MopubSDKConnector.class, "Can't load MoPub Ad: " + moPubErrorCode);
        if ( omwCustomBannerListener != null ) {
            omwCustomBannerListener.onBannerAdFailedToLoad(205);
        }
    }

    /**
     * Called when this banner has been clicked.
     * @param moPubView This instance of MoPubView.
     */
    @Override
    public void onBannerClicked(MoPubView moPubView) {
        TouiteurLog.d(MopubSDKConnector.class, "MoPub banner is clicked");
        if ( omwCustomBannerListener != null ) {
            omwCustomBannerListener.onBannerAdClicked();
        }
    }

    /**
     * Forwarded as an expand event; there is no matching OMW call for collapse, so
     * onBannerCollapsed does nothing.
     */
    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        TouiteurLog.d(MopubSDKConnector.class, "MoPub banner is expanded");
        if ( omwCustomBannerListener != null ) {
            omwCustomBannerListener.onBannerAdExpand();
        }
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

    }

}
