package com.valvonex.sdk;

/**
 * An ad listener that you can register for receiving banner-related notifications
 * from the Valvonex SDK.
 *
 */
public abstract class ValvonexBannerListener {
    
    /**
     * Fired asynchronously by ValvonexBanner when a read request has successfully finished retrieving the main banner content.
     */
    public void onAdLoaded(ValvonexBanner banner) {}
    
    /**
     * Fired asynchronously by ValvonexBanner when a request failed to finish retrieving the main banner content.
     */
    public void onAdFailed(ValvonexBanner banner, Reason error) {}
    
    /**
     * Fired asynchronously by ValvonexBanner when the banner is clicked.
     */
    public void onAdClicked(ValvonexBanner banner) {}
    
    /**
     * Fired asynchronously by ValvonexBanner when the banner is expanded. 
     */
    public void onAdExpanded(ValvonexBanner banner) {}
    
    /**
     * Fired asynchronously by ValvonexBanner when the banner is collapsed. 
     */
    public void onAdCollapsed(ValvonexBanner banner) {}
    
    /**
     * Fired asynchronously by ValvonexBanner when the VAST player is shown.
     */
    public void onAdVideoStarted(ValvonexBanner banner) {}
    
    /**
     * Fired asynchronously by ValvonexBanner when the VAST player is dissmissed.
     */
    public void onAdVideoCompleted(ValvonexBanner banner) {}
    
}
