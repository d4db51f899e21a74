/*
 * Keeps three boolean background settings in a preference store and tells registered listeners
 * when one of them changes. Each setter writes a value only when it differs from the stored one,
 * then queues one notification pass on the UI handler. The two query methods combine the master
 * BackgroundAllowed switch with the REST or streaming switch. Listeners are held weakly, and the
 * notification pass drops any whose referent has been collected.
 */
package com.bridatra.touiteur;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bridatra.preferences.FontScale;
import com.galdenix.twitter.stream.AbstractUserStream;

public final class BackgroundManager {

	enum BackgroundPref implements FontScale.PreferenceKey {
		/**
		 * streams like those from Twitter
		 */
		WithBackgroundStreaming(false),
		/**
		 * REST connections to update columns
		 */
		WithBackgroundREST(true),
		/**
		 * This is the master switch: when it is false, isRestEnabled and isStreamingEnabled both
		 * return false whatever the other two values are.
		 */
		BackgroundAllowed(true), 
		;

		public final static String PREFS_NAME = "BackgroundSettings";

		private final Object defaultValue;
		
		private BackgroundPref(boolean defaultValue) {
			this.defaultValue = defaultValue;
		}

		@Override
		public final String getKey() {
			return name();
		}

		@Override
		public final <T> T getDefaultValue() {
			return (T) defaultValue;
		}

		public static FontScale<BackgroundPref> getPreferences() {
			return instance;
		}

		/**
		 * Created when the enum class is first initialised, using Touiteur.appContext at that
		 * moment. The resolver maps a stored key name back to its constant by scanning values(),
		 * and returns null for an unknown name.
		 */
		private static final FontScale<BackgroundPref> instance = new FontScale<BackgroundPref>(Touiteur.appContext, PREFS_NAME, new FontScale.KeyResolver() {
			@Override
			public final Object fromName(String key) {
				for (BackgroundPref pref:BackgroundPref.values()) {
					if (pref.name().equals(key)) return pref;
				}
				return null;
			}
		});
	}
	
	public static interface BackgroundListener {
		void onChanged(BackgroundManager instance);
	}

	private static final BackgroundManager instance = new BackgroundManager();
	
	private final FontScale<BackgroundPref> prefs;
	/**
	 * Weak references mean registering does not keep a listener alive. The copy-on-write list lets
	 * the notifier remove cleared entries while it is iterating.
	 */
	final CopyOnWriteArrayList<WeakReference<BackgroundListener>> listeners = new CopyOnWriteArrayList<WeakReference<BackgroundListener>>();

	public static BackgroundManager getInstance() {
		return instance;
	}
	
	private BackgroundManager() {
		prefs = BackgroundPref.getPreferences();
	}
	
	public final void setRestAllowed(boolean restRequests) {
        if (prefs.getBoolean(BackgroundPref.WithBackgroundREST) != restRequests) {
        	prefs.putBoolean(BackgroundPref.WithBackgroundREST, restRequests);
            // Removing before posting merges several changes made before the UI thread runs into
            // one listener pass; the other two setters do the same.
            Touiteur.uiHandler.removeCallbacks(notifyRunnable);
            Touiteur.uiHandler.post(notifyRunnable);
        }
	}

	public final void setStreamingAllowed(boolean stream) {
        if (AbstractUserStream.log != null) AbstractUserStream.log.v("setAllowBackgroundStreaming:" + stream);
        if (prefs.getBoolean(BackgroundPref.WithBackgroundStreaming) != stream) {
        	prefs.putBoolean(BackgroundPref.WithBackgroundStreaming, stream);
            Touiteur.uiHandler.removeCallbacks(notifyRunnable);
            Touiteur.uiHandler.post(notifyRunnable);
        }
	}

	public final void setBackgroundAllowed(boolean bg) {
        if (prefs.getBoolean(BackgroundPref.BackgroundAllowed) != bg) {
        	prefs.putBoolean(BackgroundPref.BackgroundAllowed, bg);
            Touiteur.uiHandler.removeCallbacks(notifyRunnable);
            Touiteur.uiHandler.post(notifyRunnable);
        }
	}
	
	public final boolean isRestEnabled() {
		// Example: BackgroundAllowed false with WithBackgroundREST true gives false.
		return prefs.getBoolean(BackgroundPref.BackgroundAllowed) && prefs.getBoolean(BackgroundPref.WithBackgroundREST);
	}
	
	public final boolean isStreamingEnabled() {
		return prefs.getBoolean(BackgroundPref.BackgroundAllowed) && prefs.getBoolean(BackgroundPref.WithBackgroundStreaming);
	}

	private final Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
        	// Iterates a snapshot on the UI handler's thread, so a listener added or removed
        	// during onChanged does not disturb this pass.
        	for (WeakReference<BackgroundListener> listener : listeners) {
        		BackgroundListener l = listener.get();
        		if (l!=null)
        			l.onChanged(BackgroundManager.this);
        		else
        			listeners.remove(listener);
        	}
		}
	};
	
}
