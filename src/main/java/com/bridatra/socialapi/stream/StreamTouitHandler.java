/*
 * Callbacks for touit streams, keyed by account and flavor, that cover closing, events, errors and
 * load progress, plus fetchTouit and offerTouit for passing single touits.
 */
package com.bridatra.socialapi.stream;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.TimeStampedTouit;

/**
 * Handle Touit streaming objects
 */
public interface StreamTouitHandler<N> {

    void onStreamClosed(Account<N> account);

    void onStreamEvent(Account<N> account, int flavor, boolean isPriority);

    void onStreamError(Account<N> account, int flavor);

    void onLoadProgress(int code);

    TimeStampedTouit<N> fetchTouit(Account<N> account, int flavor);

    Boolean offerTouit(TimeStampedTouit<N> touit);
}
