package com.bridatra.touiteur;

import android.app.Activity;
import android.os.Build;

import com.bridatra.socialapi.CounterListenerRef;
import com.bridatra.touiteur.analytics.AnalyticsManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Track the visibility of activities and dispatch the change of visibility to listeners
 */
public final class ActivityVisibilityTracker {

	public interface VisibilityListener {
		/**
		 * @param activity activity causing the change, null if it's a forced update (addListener)
		 * @param isVisible true if if something is visible, false otherwise
		 */
		void onVisibilityChanged(Activity activity, boolean isVisible);
	}

	/**
	 * Before API 14 visibility is counted on resume and pause; from 14 on, on start and stop.
	 */
	private static final boolean IS_PRE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	private static final ActivityVisibilityTracker INSTANCE = new ActivityVisibilityTracker();

	/**
	 * @return the singleton instance
	 */
	public static ActivityVisibilityTracker getInstance() {
		return INSTANCE;
	}

	private final CopyOnWriteArrayList<WeakReference<VisibilityListener>> listeners = new CopyOnWriteArrayList<WeakReference<ActivityVisibilityTracker.VisibilityListener>>();
    /**
     * Number of visible activities; listeners are told only when it goes from 0 to 1 or back to 0.
     */
    private int visibleCount;

    private ActivityVisibilityTracker() {
	}

	/**
	 * @return true if at least one activity is visible
	 */
	public boolean isVisible() {
		return visibleCount>0;
	}

	public void onActivityStart(Activity activity) {
		if (!IS_PRE_ICS) {
			onForeground(activity);
		}
		AnalyticsManager.getInstance().onVisibilityChanged(activity, true);
	}
	public void onActivityResume(Activity activity) {
		if (IS_PRE_ICS) {
			onForeground(activity);
		}
	}
	public void onActivityPause(Activity activity) {
		if (IS_PRE_ICS) {
			onBackground(activity);
		}
	}
	public void onActivityStop(Activity activity) {
		if (!IS_PRE_ICS) {
			onBackground(activity);
		}
		AnalyticsManager.getInstance().onVisibilityChanged(activity, false);
	}

	/**
	 * Add a listener for changes in visibility. The listener is called
	 * synchronously with the current visibility.
	 * 
	 * @param listener listener to add.
	 */
	public void addListener(VisibilityListener listener) {
		// clear expired listeners and check to avoid double listener
		for (WeakReference<VisibilityListener> ob : listeners) {
			if (ob.get()==null) listeners.remove(ob);
			else if (ob.get()==listener) {
				return;
			}
		}
		// Null is checked after the scan so expired entries are still cleared.
		if (listener==null) return;
		listeners.add(new CounterListenerRef<VisibilityListener>(listener));
		listener.onVisibilityChanged(null, visibleCount!=0);
	}

	/**
	 * Remove a listener for activity visibility
	 * 
	 * @param listener listener to remove
	 */
	public void removeListener(VisibilityListener listener) {
		for (WeakReference<VisibilityListener> ob : listeners) {
			if (ob.get()==null) listeners.remove(ob);
			else if (ob.get()==listener) {
				listeners.remove(ob);
				break;
			}
		}
	}

	/**
	 * An activity became visible
	 */
	private void onForeground(Activity activity) {
		if (visibleCount++ == 0) {
			// an activity got out of background
			for (WeakReference<VisibilityListener> ob : listeners) {
				// Removing during iteration is allowed because the list is copy-on-write; the loop
				// walks a snapshot.
				if (ob.get()==null) listeners.remove(ob);
				else ob.get().onVisibilityChanged(activity, true);
			}
		}
	}
	/**
	 * An activity became invisible
	 */
	private void onBackground(Activity activity) {
		// Clamped at zero so an extra stop or pause can't leave the count negative and hide the
		// next foreground change.
		if (--visibleCount <= 0) {
			visibleCount = 0;
			// all activities are in background
			for (WeakReference<VisibilityListener> ob : listeners) {
				if (ob.get()==null) listeners.remove(ob);
				else ob.get().onVisibilityChanged(activity, false);
			}
		}
	}
}
