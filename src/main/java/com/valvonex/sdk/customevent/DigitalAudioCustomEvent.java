/*
 * Declares a custom event for digital audio ads: loading takes a context, listener, data string,
 * extras and ad unit id, then starting needs a container view and a show listener.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public interface DigitalAudioCustomEvent extends CustomEvent {
    void loadDigitalAudioAd(final Context context,
                            final CustomEventLoadListener loadListener,
                            final String customEventData,
                            final Map<String, Object> extras,
                            final String adUnitId);

    void startDigitalAudioAd(final ViewGroup container, final CustomEventShowListener showListener);
}
