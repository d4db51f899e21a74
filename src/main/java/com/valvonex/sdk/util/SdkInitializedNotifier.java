package com.valvonex.sdk.util;

import com.valvonex.sdk.ValvonexSdkListener;

/**
 * Runnable that tells the given listener, if any, that the SDK has been initialized,
 * logging any exception the listener throws.
 */
public final class SdkInitializedNotifier implements Runnable {

    /**
     * May be null; run() then does nothing.
     */
    final ValvonexSdkListener listener;

    public SdkInitializedNotifier(final ValvonexSdkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Runs on whatever thread executes this Runnable; unlike SdkEventDispatcher, this class
        // starts no thread itself.
        if (listener != null) {
            try {
                listener.onSdkInitialized();
            } catch (Throwable e) {
                // The tag is written out here and must match SdkEventDispatcher.TAG so all
                // dispatch errors appear under one tag.
                Logger2.error("SdkEventHandler", "Exception firing SDK event: " + e.toString());
            }
        }
    }
}
