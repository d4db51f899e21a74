package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

/**
 * Told by a custom event whether its ad loaded.
 */
public interface CustomEventLoadListener {

    void onAdLoaded();

    /**
     * The reason tells the mediator why this custom event gave no ad.
     */
    void onAdFailedToLoad(Reason reason);
}
