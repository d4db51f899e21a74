/*
 * Token-bucket limit on ad requests: a shared counter holding at most 10 permits is refilled by a
 * timer that startThrottling creates, and acquirePermit takes one permit, waiting up to the
 * configured throttle timeout when none are left. The refill task and waiting callers coordinate
 * through the counter's monitor.
 */
package com.valvonex.sdk.util;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdRequestThrottler {

    private final static AtomicInteger tokens = new AtomicInteger(10);

    private static Timer refillTimer = null;

    public static void startThrottling() {

        // Rates below one per second stretch the period and add one token each time; otherwise a
        // refill each second adds the rounded rate, e.g. 0.25 gives one token every 4000 ms and 2
        // gives two tokens each second.
        final long period = SdkConfig.getMaxRequestsPerSec() < 1 ? Math.round((double)1000 /
                SdkConfig.getMaxRequestsPerSec()) : 1000L;
        final int amount = SdkConfig.getMaxRequestsPerSec() < 1 ? 1 : (int)Math.round(SdkConfig.getMaxRequestsPerSec());

        // Cancelling the earlier timer keeps a second call from running two refill schedules at
        // once.
        if (refillTimer != null) {
            refillTimer.cancel();
            refillTimer = null;
        }

        refillTimer = new Timer();
        refillTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                synchronized (tokens) {
                    tokens.set(Math.min(10, tokens.get() + amount));
                    tokens.notifyAll();
                }
            }
        }, 0L, period);
    }

    public static boolean acquirePermit() {

        synchronized (tokens) {

            // Wait for token if necessary
            final long limit = System.currentTimeMillis() + SdkConfig.getRequestThrottleTimeout();
            // The deadline bounds the total wait; wait releases the monitor so the refill task can
            // add tokens, and its notifyAll wakes this loop early.
            while(tokens.get() == 0 && System.currentTimeMillis() < limit) {
                Logger2.verbose("AdRequestThrottler", "Request throttled");
                try {
                    tokens.wait(SdkConfig.getRequestThrottleTimeout());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Take a token if one is available
            if (tokens.get() > 0) {
                tokens.decrementAndGet();
                return true;

            } else {
                return false;
            }
        }
    }
}
