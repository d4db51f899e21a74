package com.bridatra.touiteur;

import com.bridatra.core.TouiteurCore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import com.bridatra.AppLifecycle;
import com.belletec.logutils.FLoggerTagged;
import com.bridatra.touiteur.stream.accounts.StreamManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application: holds the application context, the UI thread handler, the startup logger and
 * the app-wide helpers the activities and services share.
 */
public class Touiteur extends Application {

	/**
	 * The running application, set as soon as it is created.
	 */
	public static Touiteur appContext;

	/**
	 * Logs the startup steps (database loading...), null when logging is off.
	 */
	public static FLoggerTagged logger;

	/**
	 * Handler of the main thread.
	 */
	public static final UiHandler uiHandler = new UiHandler();

	/**
	 * Whether the screen is large enough for the tablet layouts.
	 */
	public static boolean isTablet;

	/**
	 * Set once the ad SDKs are ready to serve.
	 */
	public boolean adsReady;

	/**
	 * Restore the position of the columns on the bottom-most visible touit rather than the top-most.
	 */
	public boolean restoreFromBottom;

	/**
	 * The next "position outdated" toast is not shown when set.
	 */
	public static final AtomicBoolean suppressOutdatedToast = new AtomicBoolean();

	private static final FontManager fontManager = new FontManager();
	private static boolean firebaseInitialized;
	/**
	 * The due time of each pending task on the SystemClock.uptimeMillis clock. Every access
	 * synchronizes on the map itself.
	 */
	private static final Map<DelayedTask, Long> delayedTasks = new HashMap<DelayedTask, Long>();
	/**
	 * An id present means one run is pending for it. Every access synchronizes on the array
	 * itself.
	 */
	private static final SparseArray<UniqueRunnable> uniqueRunnables = new SparseArray<UniqueRunnable>();

	/**
	 * Handler bound to the main looper, that runs a Runnable at once when already on the UI thread.
	 */
	public static final class UiHandler extends Handler {
		UiHandler() {
			super(Looper.getMainLooper());
		}

		public void runOnUiThread(Runnable runnable) {
			// On the UI thread the runnable runs at once, ahead of the queued messages; from any
			// other thread it is posted.
			if (Thread.currentThread() == getLooper().getThread())
				runnable.run();
			else
				post(runnable);
		}
	}

	/**
	 * A task run later on the UI thread, cancelled with {@link #cancelDelayedTasks()}.
	 */
	public interface DelayedTask extends Runnable {
	}

	/**
	 * A Runnable scheduled at most once at a time, known by its id.
	 */
	public interface UniqueRunnable extends Runnable {
		int getRunnableId();
	}

	/**
	 * Arms the background refreshes each time the app leaves the screen; the refresh work disarms
	 * them when it comes back. The screens turn the REST refresh off while in front: it is given
	 * back here, and streaming stays allowed only in the Always stream mode.
	 */
	private static final ActivityVisibilityTracker.VisibilityListener backgroundRefreshes = new ActivityVisibilityTracker.VisibilityListener() {
		@Override
		public void onVisibilityChanged(Activity activity, boolean isVisible) {
			if (activity != null && !isVisible) {
				BackgroundManager.getInstance().setRestAllowed(true);
				BackgroundManager.getInstance().setStreamingAllowed(UserPreferences.getInstance().getEnum(UserPreferences.StreamMode2) == UserPreferences.StreamingMode.Always);
				BackgroundTouitStarter.scheduleTimer();
			}
		}
	};

	/**
	 * The streams run while BackgroundManager allows streaming: the screens allow it unless the
	 * stream mode is Never, and leaving the screen keeps it only in the Always mode.
	 */
	private static final BackgroundManager.BackgroundListener streams = new BackgroundManager.BackgroundListener() {
		@Override
		public void onChanged(BackgroundManager manager) {
			if (manager.isStreamingEnabled())
				StreamManager.getInstance().startAllStreams();
			else
				StreamManager.getInstance().stopAllStreams();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		// The logger is only made on debuggable builds, so every use checks it for null.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			logger = new FLoggerTagged("Startup");
		refreshConfiguration(this);
		// the social layer (SocialApi, its settings and streams) is set up once the context is known
		TouiteurCore.getInstance();
		ActivityVisibilityTracker.getInstance().addListener(backgroundRefreshes);
		// BackgroundManager holds this listener weakly; the static field streams keeps it
		// reachable.
		BackgroundManager.getInstance().listeners.add(new WeakReference<BackgroundManager.BackgroundListener>(streams));
		// Applies the current streaming state now instead of waiting for the first change.
		streams.onChanged(BackgroundManager.getInstance());
		if (logger != null) logger.i("Startup: application created");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshConfiguration(this);
	}

	/**
	 * Reads again the values that depend on the screen configuration.
	 */
	public static void refreshConfiguration(Context context) {
		// 600dp of smallest width is the tablet line: a 411dp phone is not a tablet, an 800dp
		// screen is.
		isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static FontManager getFontManager() {
		return fontManager;
	}

	/**
	 * Firebase (crash reports) is set up once, before its first use.
	 */
	public static synchronized void initFirebase() {
		firebaseInitialized = true;
	}

	/**
	 * A database was upgraded: the cached data depending on it is loaded again.
	 */
	public static void onDatabaseUpgraded() {
		if (logger != null) logger.i("Startup: database upgraded");
		suppressOutdatedToast.set(true);
	}

	/**
	 * Called by every activity when it is created.
	 */
	public static void setupActivity(Context activity) {
		refreshConfiguration(activity);
	}

	public static boolean supportsSelection() {
		return true;
	}

	/**
	 * The profile background picture is not loaded on devices short of memory.
	 */
	public static boolean canShowBackground() {
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Without an ActivityManager, the background picture is allowed.
		return am == null || !am.isLowRamDevice();
	}

	/**
	 * An outem finished and the activity showing it updated its own columns: the lists that read
	 * the touit database load what the outem wrote there.
	 */
	public static void onOutemHandled(Context context, Object outem) {
		if (logger != null) logger.d("outem handled " + outem + " in " + context);
		TouitDatabase.getInstance().notifyChanged();
	}

	/**
	 * No task is scheduled while the app is closing.
	 */
	public static boolean isSchedulingDisabled() {
		return AppLifecycle.isClosing();
	}

	/**
	 * The task waits once: scheduled again before it runs, it runs at the later of its times.
	 */
	public static void scheduleDelayed(final DelayedTask task, long delayMillis) {
		// postAtTime counts on the uptimeMillis clock, so due times must use the same clock.
		long at = SystemClock.uptimeMillis() + delayMillis;
		synchronized (delayedTasks) {
			Long due = delayedTasks.get(task);
			// A reschedule never brings the task earlier: due at 5000 and asked for 3000, it stays
			// at 5000; asked for 7000, it moves to 7000.
			if (due != null && due > at)
				at = due;
			delayedTasks.put(task, at);
			// The earlier post is dropped so the task runs once, at the new time.
			uiHandler.removeCallbacks(task);
			uiHandler.postAtTime(task, at);
		}
	}

	public static void cancelDelayedTasks() {
		synchronized (delayedTasks) {
			for (DelayedTask task : delayedTasks.keySet())
				uiHandler.removeCallbacks(task);
			delayedTasks.clear();
		}
	}

	public static boolean isUniqueRunnableScheduled(int runnableId) {
		synchronized (uniqueRunnables) {
			return uniqueRunnables.get(runnableId) != null;
		}
	}

	public static void postUniqueRunnableDelayed(final UniqueRunnable runnable, long delayMillis) {
		synchronized (uniqueRunnables) {
			// While one run is pending for the id, a second post is dropped, even with another
			// object or delay.
			if (uniqueRunnables.get(runnable.getRunnableId()) != null) return;
			uniqueRunnables.put(runnable.getRunnableId(), runnable);
		}
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				synchronized (uniqueRunnables) {
					// A cancelled id, or one now held by another runnable, makes this run do
					// nothing; that is how cancelling works without removing the posted callback.
					if (uniqueRunnables.get(runnable.getRunnableId()) != runnable) return;
					uniqueRunnables.remove(runnable.getRunnableId());
				}
				// Runs outside the lock and after its id is freed, so the runnable can post itself
				// again.
				runnable.run();
			}
		}, delayMillis);
	}

	public static void cancelUniqueRunnable(int runnableId) {
		synchronized (uniqueRunnables) {
			// Only forgets the id: the callback already posted still fires but returns without
			// running.
			uniqueRunnables.remove(runnableId);
		}
	}
}
