package com.garrotor.advert;

/**
 * Tells the host how an ad request of an {@link AdView} ended.
 */
public interface AdListener {
    void onAdLoaded(AdResponse adResponse);

    void onAdError(AdError adError);

    /**
     * Called when the server answered but sent no ad markup, including an empty answer.
     */
    void onNoAdReturned(AdResponse adResponse);

    void onAdPageFinished();
}
