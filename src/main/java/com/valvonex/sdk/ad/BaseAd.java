/*
 * Stores listeners in a list guarded by its own lock. dispatchEvent delivers each event
 * synchronously, in registration order, to every non-null listener while holding that lock, and
 * clearListeners empties the list 500 ms later on a timer thread.
 */
package com.valvonex.sdk.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class implementation of the Ad interface.  Provides support for event listeners, event dispatching, and lifecycle methods.
 *
 */
public abstract class BaseAd implements Ad {
    List<AdListener2> listeners = new ArrayList<>();

    public BaseAd(AdListener2 listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public final void addListener(AdListener2 listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void dispatchEvent(AdEvent event) {
        synchronized (listeners) {
            for(AdListener2 listener : listeners) {
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        }
    }

    /**
     * Clearing is delayed 500 ms on a new Timer, so events dispatched within that window still
     * reach the old listeners.
     */
    public final void clearListeners() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (listeners) {
                    listeners.clear();
                }
            }
        }, 500);
    }
}
