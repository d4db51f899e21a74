/*
 * Tracks whether any activity of the app is on screen by counting visible activities, and tells
 * weakly held listeners when that count goes from zero to one or back to zero. Activities report
 * their lifecycle through the four onActivity* methods. By SDK level either the start/stop pair or
 * the resume/pause pair moves the count, so each activity must call both methods of both pairs for
 * the count to stay balanced. StatsManager receives start and stop on every SDK level.
 */
package com.bridatra.touiteur;

import android.app.Activity;
import android.os.Build;

import com.bridatra.socialapi.NamedWeakReference;
import com.bridatra.touiteur.stats.StatsManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlumeOnTopManager {

	public interface ActivityFrontListener {
		/**
		 * act is null when the call comes from addFrontListener reporting the current state to a
		 * new listener.
		 */
		void onActivityFrontChanged(Activity act, boolean top);
	}

	// before Ice Cream Sandwich => listen to onActivityPause()/onActivityResume()
	// otherwise => listen to onActivityStop()/onActivityStart()
	private final static boolean useLegacyCallbacks = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH);

	private final static PlumeOnTopManager instance = new PlumeOnTopManager();

	private final CopyOnWriteArrayList<WeakReference<ActivityFrontListener>> frontListeners = new CopyOnWriteArrayList<WeakReference<ActivityFrontListener>>();
	/**
	 * Number of activities currently visible under the chosen callback pair; isAppVisible reads it
	 * and dispatchHidden clamps it at zero.
	 */
	private int activityCount;

	private PlumeOnTopManager() {
	}

	public static PlumeOnTopManager getInstance() {
		return instance;
	}

	public boolean isAppVisible() {
		return activityCount > 0;
	}

	public void onActivityStart(Activity activity) {
		if (!useLegacyCallbacks) dispatchVisible(activity);
		StatsManager.getInstance().onActivityFrontChanged(activity, true);
	}

	public void onActivityResume(Activity activity) {
		if (useLegacyCallbacks) dispatchVisible(activity);
	}

	public void onActivityPause(Activity activity) {
		if (useLegacyCallbacks) dispatchHidden(activity);
	}

	public void onActivityStop(Activity activity) {
		if (!useLegacyCallbacks) dispatchHidden(activity);
		StatsManager.getInstance().onActivityFrontChanged(activity, false);
	}

	public void addFrontListener(ActivityFrontListener freezeListener) {
		// The copy-on-write iterator walks a snapshot, so removing cleared references inside the
		// loop does not disturb it; registering a listener that is already present returns without
		// adding it twice.
		for (WeakReference<ActivityFrontListener> listener : frontListeners) {
			if (listener.get()==null)
				frontListeners.remove(listener);
			else if (listener.get() == freezeListener) {
				return;
			}
		}
		if (freezeListener!=null) {
			frontListeners.add(new NamedWeakReference(freezeListener));
			// A new listener is told the current visibility at once, with a null activity.
			freezeListener.onActivityFrontChanged(null, activityCount!=0);
		}
	}

	public void removeFrontListener(ActivityFrontListener freezeListener) {
		for (WeakReference<ActivityFrontListener> listener : frontListeners) {
			if (listener.get()==null)
				frontListeners.remove(listener);
			else if (listener.get() == freezeListener) {
				frontListeners.remove(listener);
				return;
			}
		}
	}

	private void dispatchVisible(Activity activity) {
        // Only the 0 to 1 transition notifies; a second activity becoming visible just raises the
        // count to 2.
        if (activityCount++ == 0) {
			for (WeakReference<ActivityFrontListener> listener : frontListeners) {
				if (listener.get() == null)
					frontListeners.remove(listener);
				else
					listener.get().onActivityFrontChanged(activity, true);
			}
        }
	}

	private void dispatchHidden(Activity activity) {
		// The clamp keeps an unmatched hide from driving the count negative: from 0 it goes to -1,
		// is reset to 0, and listeners are told false again.
		if (--activityCount <= 0) {
			activityCount = 0;
			for (WeakReference<ActivityFrontListener> listener : frontListeners) {
				if (listener.get() == null)
					frontListeners.remove(listener);
				else
					listener.get().onActivityFrontChanged(activity, false);
			}
		}
	}

}
