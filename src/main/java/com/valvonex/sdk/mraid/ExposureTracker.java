/*
 * Tracks how much of an ad view is visible and reports it to the creative as JavaScript calls. A
 * listener registered in ListenerRegistry for the ad ID queues visibility rectangles in
 * pendingRects, and a Timer thread drains that queue every 200 ms through reportExposure(). While
 * the activity stack is popped the ad is treated as covered: the queue holds one empty rectangle
 * and new updates are ignored until a push. pendingRects doubles as the lock for the queue, the
 * flag and the timer, and stop() ends tracking by reporting zero exposure and dropping the bridge.
 */
package com.valvonex.sdk.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1>ExposureTracker</h1>
 * ExposureTracker collects the ad view's visible rectangles and reports
 * changes in them to the ad's creative on a fixed interval.
 *
 */
public final class ExposureTracker {
    /**
     * Rectangles received since the last report; cleared on every report.
     */
    List<Rect> pendingRects = new ArrayList<Rect>();
    /**
     * When true, visibility updates are discarded so the empty rectangle queued on stack pop stays
     * the only report.
     */
    boolean covered = false;

    private Timer timer = new Timer();
    /**
     * Starts as an empty Rect, so an empty rectangle is only sent after some non-empty one has
     * been reported.
     */
    private Rect lastReported = new Rect();
    private MraidFacade bridge = null;
    private String adId = null;
    private AdEventListener listener = null;

    public ExposureTracker(final String adId, final MraidFacade bridge) {
        this.adId = adId;
        this.bridge = bridge;

        this.listener = new AdEventListener() {

            @Override
            public void onActivityStackPush(Activity activity) {
                synchronized (pendingRects) {
                    covered = false;
                }
            }

            @Override
            public void onActivityStackPop(Activity activity) {
                synchronized (pendingRects) {
                    // Add an empty rectangle to signal that there is no exposure
                    covered = true;
                    pendingRects.clear();
                    pendingRects.add(new Rect());
                }
            }

            @Override
            public void onAdDismissedByAd() {
                stop();
            }

            @Override
            public void onAdDismissedByApp() {
                stop();
            }

            @Override
            public void onAdViewVisibilityUpdated(final Rect rect) {
                if (!covered) {
                    synchronized (pendingRects) {
                        pendingRects.add(rect);
                    }
                }
            }

        };

        // Registration happens in the constructor; stop() is the only place that unregisters it.
        ListenerRegistry.register(adId, this.listener);

        // Report exposure on a fixed interval
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reportExposure();
            }
        }, 200, 200);
    }

    final void reportExposure() {
        synchronized (pendingRects) {
            if (bridge != null) {
                for (Rect rect : pendingRects) {
                    // Rect.equals compares coordinates, so repeats are skipped. Example: queue [A,
                    // A, B] after last report A sends only B; after an empty last report it sends
                    // A then B.
                    if (!rect.equals(lastReported)) {
                        // Values are converted to dp through the bridge before they are passed to
                        // onExposureUpdated.
                        bridge.evaluate(String.format("onExposureUpdated(%d, %d, %d, %d)",
                                bridge.toDp(rect.left), bridge.toDp(rect.top),
                                bridge.toDp(rect.width()), bridge.toDp(rect.height())));
                        lastReported = rect;
                    }
                }
            }

            // The queue is cleared even when the bridge is null, so nothing piles up after stop().
            pendingRects.clear();
        }
    }

    public final void stop() {
        synchronized (pendingRects) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            ListenerRegistry.unregister(adId, listener);
            listener = null;

            // Report 0 exposure
            pendingRects.clear();
            pendingRects.add(new Rect());
            // Sends the zero-exposure rectangle while the bridge is still set; afterwards bridge
            // is null and later reports send nothing.
            reportExposure();

            bridge = null;
        }
    }
}
