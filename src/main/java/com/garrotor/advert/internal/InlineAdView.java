/*
 * Ad view for inline placement that defaults to the medium rectangle size. On each loaded ad it
 * tells an optional inline listener first, before the base class handles the response. It also
 * adds a helper that sets the click and ad listeners in one call.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.util.AttributeSet;

import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdApi;

public class InlineAdView extends AdView {

    public static interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public InlineAdView(Context context) {
        super(context);
        initDefaults();
    }

    public InlineAdView(Context context, VerveAdApi api) {
        super(context, api);
        initDefaults();
    }

    /* OnInlineAdLoadedListener */

    public OnInlineAdLoadedListener onInlineAdLoadedListener;

    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener onInlineAdLoadedListener) {
        this.onInlineAdLoadedListener = onInlineAdLoadedListener;
    }

    /* End OnInlineAdLoadedListener */

    private void initDefaults() {
        // Each constructor applies this default after the base constructor, so it replaces
        // whatever size the base class set.
        this.adSize = AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected void adLoaded(AdResponse adResponse) {
        // The inline listener hears of the load before the base class processes the response.
        if (onInlineAdLoadedListener != null) {
            onInlineAdLoadedListener.onInlineAdLoaded();
        }
        super.adLoaded(adResponse);
    }

    @Override
    public void requestAd(AdRequest adRequest) {
        super.requestAd(adRequest);
    }

    /**
     * Sets the click listener first, then the ad listener.
     */
    public void setListeners(AdClickedListener adClickedListener, AdListener adListener) {
        setAdClickedListener(adClickedListener);
        setAdListener(adListener);
    }

}
