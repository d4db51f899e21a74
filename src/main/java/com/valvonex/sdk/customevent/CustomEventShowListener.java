package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

/**
 * Told by a custom event what happens to its ad once it is shown.
 */
public interface CustomEventShowListener {

    void onAdShown();

    /**
     * An ad that loaded but could not be shown, with the reason.
     */
    void onAdFailedToShow(Reason reason);

    void onAdClicked();

    void onAdExpanded();

    void onAdCollapsed();

    void onAdVideoStarted();

    void onAdVideoCompleted();

    void onAdDismissed();
}
