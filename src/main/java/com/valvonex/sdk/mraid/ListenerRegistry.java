/*
 * Static registry mapping ad IDs to lists of AdEventListener instances, so unrelated components of
 * one ad can receive the same events. register and unregister edit the shared map under its own
 * lock, and every notify method asks getListeners for a copied snapshot and then calls each
 * listener outside the lock. Because of the copy, a listener may unregister itself from inside a
 * callback, as ExposureTracker does on dismissal, without disturbing the loop. Callbacks run on
 * the thread that calls the notify method.
 */
package com.valvonex.sdk.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <h1>ListenerRegistry</h1>
 * ListenerRegistry is a registry for ad listeners, keyed by ad ID.
 * Each notification is passed to all listeners registered for the given ad ID.
 *
 */
public final class ListenerRegistry {
    /**
     * Guarded by synchronizing on the map itself; lists are created lazily and stay in the map
     * once created, even when empty.
     */
    private static Map<String,List<AdEventListener>> listenersByAdId = new HashMap<String,List<AdEventListener>>();

    public static void register(final String adId, final AdEventListener listener) {
        synchronized (ListenerRegistry.listenersByAdId) {
            if (listenersByAdId.get(adId) == null) {
                listenersByAdId.put(adId, new ArrayList<AdEventListener>());
            }
            // No duplicate check, so a listener registered twice is notified twice per event.
            listenersByAdId.get(adId).add(listener);
        }
    }

    public static void unregister(final String adId, final AdEventListener listener) {
        synchronized(ListenerRegistry.listenersByAdId) {
            if (listenersByAdId.get(adId) == null) {
                return;
            }
            // List.remove drops only the first matching entry; an unknown ad ID or listener is
            // ignored.
            listenersByAdId.get(adId).remove(listener);
        }
    }

    public static void notifyActivityStackPush(final String adId, final Activity activity) {
        // Iterates a snapshot, so listeners added or removed during the loop only affect later
        // notifications.
        for (AdEventListener listener : getListeners(adId)) {
            listener.onActivityStackPush(activity);
        }
    }

    public static void notifyActivityStackPop(final String adId, final Activity activity) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onActivityStackPop(activity);
        }
    }

    public static void notifyAdDismissedByAd(final String adId) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onAdDismissedByAd();
        }
    }

    public static void notifyAdDismissedByApp(final String adId) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onAdDismissedByApp();
        }
    }

    public static void notifyExpandedAdCollapsedByAd(final String adId) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onExpandedAdCollapsedByAd();
        }
    }

    public static void notifyOrientationRulesChanged(final String adId, final boolean allowOrientationChange, final String forceOrientation) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onOrientationRulesChanged(allowOrientationChange, forceOrientation);
        }
    }

    public static void notifyAdViewVisibilityUpdated(final String adId, final Rect rect) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onAdViewVisibilityUpdated(rect);
        }
    }

    public static void notifyHelperActivityFinished(final String adId) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onHelperActivityFinished();
        }
    }

    public static void notifyShouldPauseBannerRefresh(final String adId) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onShouldPauseBannerRefresh();
        }
    }

    public static void notifyShouldResumeBannerRefresh(final String adId) {
        for (AdEventListener listener : getListeners(adId)) {
            listener.onShouldResumeBannerRefresh();
        }
    }

    /**
     * Returns a new list, empty for an unknown ad ID, so callers never see null or the live list.
     */
    private static List<AdEventListener> getListeners(final String adId) {
        List<AdEventListener> listeners = new ArrayList<AdEventListener>();
        synchronized (listenersByAdId) {
            if (listenersByAdId.get(adId) != null) {
                listeners.addAll(listenersByAdId.get(adId));
            }
        }
        return listeners;
    }
}
