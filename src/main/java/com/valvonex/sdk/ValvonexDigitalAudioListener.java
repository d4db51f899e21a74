package com.valvonex.sdk;

/**
 * An ad listener that you can register for receiving digital audio-related notifications
 * from the Valvonex SDK.
 *
 */
public abstract class ValvonexDigitalAudioListener {
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when the digital audio object has successfully loaded the ad, 
     * and is ready for startAd() to be called.
     */
    public void onAdLoaded(ValvonexDigitalAudio digitalAudio) {}
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when a request failed to finish retrieving the ad.
     */
    public void onAdFailedToLoad(ValvonexDigitalAudio digitalAudio, Reason error) {}
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when its startAd() method returns without errors.
     */
    public void onAdStarted(ValvonexDigitalAudio digitalAudio) {}
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when its startAd() method encounters an error.
     */
    public void onAdFailedToStart(ValvonexDigitalAudio digitalAudio, Reason error) {}
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when the ad is clicked.
     */
    public void onAdClicked(ValvonexDigitalAudio digitalAudio) {}
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when the player's playback starts.
     */
    public void onAdAudioStarted(ValvonexDigitalAudio digitalAudio) {}
    
    /**
     * Fired asynchronously by ValvonexDigitalAudio when the player's playback completes.
     */
    public void onAdAudioCompleted(ValvonexDigitalAudio digitalAudio) {}

    /**
     * Fired asynchronously by ValvonexDigitalAudio when the ad is dissmissed.
     */
    public void onAdDismissed(ValvonexDigitalAudio digitalAudio) {}
    
}
