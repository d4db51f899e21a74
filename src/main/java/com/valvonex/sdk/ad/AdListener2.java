package com.valvonex.sdk.ad;

/**
 * Interface implemented by listeners which will receive ad events.
 *
 */
public interface AdListener2 {
    /**
     * Receives ad lifecycle events.
     *
     * @param adEvent The ad event.
     */
    void onEvent(AdEvent adEvent);
}
