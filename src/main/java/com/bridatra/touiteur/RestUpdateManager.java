/*
 * Singleton that starts Twitter and Facebook update tasks for authorized accounts and reports
 * their progress to weakly held RestListeners. reloadAccounts builds the update flavors, has the
 * factories start them under the lock, and adds the started tasks to two sets. It acquires a
 * partial wake lock when those sets go from empty to non-empty. updateCallback removes each
 * finished task, releases the wake lock once both sets are empty, and then tells listeners whether
 * the finished type has no sibling still running. RestUpdateCallback forwards accepted touits,
 * refresh ends and errors to the same listener list.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.CounterListenerRef;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateAsyncTask;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateTask;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.UpdateFacebookFactory;
import com.bridatra.socialapi.facebook.UpdateFacebookHome;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UpdateThreadTwitter;
import com.bridatra.socialapi.twitter.UpdateTwitterFactory;
import com.bridatra.touiteur.log.PlumeLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handle updating generic services
 * 
 */
public final class RestUpdateManager {
	/**
	 * Static and only used in log lines: it is incremented when a task starts and decremented when
	 * one finishes, so it shows how many tasks are still in flight.
	 */
	private static AtomicInteger taskCount = new AtomicInteger(0);
	/**
	 * listener for tasks
	 */
	private final CopyOnWriteArrayList<WeakReference<RestListener>> listeners = new CopyOnWriteArrayList<WeakReference<RestListener>>();

	/**
	 * listener for events
	 */
	public interface RestListener {
		void onTouit(TimeStampedTouit<?> touit);

		void onTouitList(UpdateTask<?> task);

		/**
		 * This manager passes success=false when another task of the same main type is still
		 * running, or when the finished task was not in its sets.
		 */
		void onTouitListFinished(UpdateTask<?> task, boolean success);

		void onFacebookAccount(FacebookAccount account);

		void onError(Throwable e, Account<?> account, UpdateTask<?> task);

		/**
		 * Receives true when the wake lock is taken or when a listener is added during updates,
		 * and false when the wake lock is released.
		 */
		void onLoadingChanged(boolean isLoading);

		void onRefresh();
	}

	/**
	 * Eager singleton; the private constructor keeps it the only instance.
	 */
	public static final RestUpdateManager instance = new RestUpdateManager(); 

	private final RestUpdateCallback restCallback = new RestUpdateCallback();

	private RestUpdateManager() {
	}

	/**
	 * Under the lock, drops cleared references and returns early if the listener is already
	 * registered. It then replays the current state, the loading flag and one onTouitList per
	 * running task, so a late listener catches up. Removing during the loop is allowed because
	 * CopyOnWriteArrayList iterates over a snapshot.
	 */
	public final void addListener(RestListener listener) {
		lock.lock();
		try {
			for (WeakReference<RestListener> listenerRef : listeners) {
				if (listenerRef.get() == null)
					listeners.remove(listenerRef);
				else if (listenerRef.get() == listener)
					return;
			}

			PlumeLog.logInfo(RestUpdateManager.class, "add RestListener " + listener);
			if (BaseTouiteurActivity.log != null)
				BaseTouiteurActivity.log.d("add RestListener " + listener);
			// Stored as a weak reference, so a listener that is never removed does not keep its
			// owner alive.
			listeners.add(new CounterListenerRef(listener));
			listener.onLoadingChanged(!twitterThreads.isEmpty() || !facebookThreads.isEmpty());

			for(UpdateAsyncTask<TwitterNetwork> thread: twitterThreads)
				listener.onTouitList(thread.updateTask);
			for(UpdateAsyncTask<FacebookNetwork> thread: facebookThreads)
				listener.onTouitList(thread.updateTask);

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Also prunes cleared references it passes on the way; an unknown listener is a no-op.
	 */
	public final void removeListener(RestListener listener) {
		lock.lock();
		try {
			PlumeLog.logInfo(RestUpdateManager.class, "remove RestListener " + listener);
			for (WeakReference<RestListener> listenerRef : listeners) {
				if (listenerRef.get() == null) {
					listeners.remove(listenerRef);
				} else if (listenerRef.get() == listener) {
					listeners.remove(listenerRef);
					return;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Runs the base counting first, then relays each event to every live listener and prunes dead
	 * references as it goes.
	 */
	final class RestUpdateCallback extends TouitCounterListener {
		@Override
		public final Boolean isAccepted(TimeStampedTouit touit) {
			Boolean accepted = super.isAccepted(touit);
			// Identity check: only the Boolean.TRUE instance triggers onTouit. FALSE and null are
			// returned unchanged without notifying anyone.
			if (accepted == Boolean.TRUE) {
				for (WeakReference<RestListener> listenerRef : listeners) {
					if (listenerRef.get() != null)
						listenerRef.get().onTouit(touit);
					else
						listeners.remove(listenerRef);
				}
			}
			return accepted;
		}

		@Override
		public final void onUpdateEnd() {
			super.onUpdateEnd();
			for (WeakReference<RestListener> listenerRef : listeners) {
				if (listenerRef.get() != null) {
					listenerRef.get().onRefresh();
				} else
					listeners.remove(listenerRef);
			}
		}

		@Override
		public final void onUpdateFailed(Throwable exception, Account account, UpdateTask task) {
			super.onUpdateFailed(exception, account, task);
			for (WeakReference<RestListener> listenerRef : listeners) {
				if (listenerRef.get() != null)
					listenerRef.get().onError(exception, account, task);
				else
					listeners.remove(listenerRef);
			}
		}

	}

	/**
	 * Lifecycle hooks for every task the factories start with this callback.
	 */
	private final AsyncCallback<Collection<?> > updateCallback = new BaseAsyncCallback<Collection<?> >() {
		@Override
		public final void onAsyncTaskStarted(AsyncTask<Collection<?> > task) {
			super.onAsyncTaskStarted(task);
			Log.v(RestUpdateManager.class.toString(), "start task:"+task.toString()+", total:"+taskCount.incrementAndGet());
			@SuppressWarnings("rawtypes")
			UpdateAsyncTask callerTask = (UpdateAsyncTask) task;
			for (WeakReference<RestListener> listenerRef : listeners) {
				if (listenerRef.get() != null)
					listenerRef.get().onTouitList(callerTask.updateTask);
				else
					listeners.remove(listenerRef);
			}
		}

		@Override
		public final void onAsyncFailed(Throwable exception) {
			Log.v(RestUpdateManager.class.toString(), "task failed, total:"+taskCount.get(), exception);
			super.onAsyncFailed(exception);
		}

		@Override
		public final void onAsyncTaskFinished(AsyncTask<Collection<?> > task) {
			super.onAsyncTaskFinished(task);
			Log.v(RestUpdateManager.class.toString(), "finish task:"+task.toString()+", total:"+taskCount.decrementAndGet());
			@SuppressWarnings("rawtypes")
			UpdateAsyncTask callerTask = (UpdateAsyncTask) task;
			boolean taskSuccess = true;
			boolean removed = false;
			lock.lock();
			try {
				// Example: two Twitter tasks with the same main type are running and one finishes.
				// It is removed, the loop finds the other one, and taskSuccess becomes false. When
				// the second one finishes, none is left, so it reports true.
				if(callerTask.updateTask instanceof UpdateThreadTwitter) {
					removed = twitterThreads.remove(callerTask);
					if(removed)
						for(final UpdateAsyncTask<TwitterNetwork> t: twitterThreads)
							if(t.updateTask.getMainType() == callerTask.updateTask.getMainType()) {
								taskSuccess = false;
								break;
							}
				} else if(callerTask.updateTask instanceof UpdateFacebookHome) {
					removed = facebookThreads.remove(callerTask);
					if(removed)
						for(final UpdateAsyncTask<FacebookNetwork> t: facebookThreads)
							if(t.updateTask.getMainType() == callerTask.updateTask.getMainType()) {
								taskSuccess = false;
								break;
							}
				}
				// not one of our threads, or something bigger went wrong
				if(!removed)
					taskSuccess = false;
			} catch (Throwable t) {
				PlumeLog.logError(RestUpdateManager.class, "Failed to process finishing thread "+callerTask, t);
				// only a failure before the thread was removed counts as unsuccessful
				if(!removed)
					taskSuccess = false;
			} finally {
				// This runs in finally, so the wake lock is released once both sets are empty even
				// if the removal code threw.
				if (twitterThreads.isEmpty() && facebookThreads.isEmpty())
					releaseWakeLock();
				// The lock is released before listeners are called, so their callbacks never run
				// while holding it.
				lock.unlock();

				for (WeakReference<RestListener> listenerRef : listeners) {
					RestListener listener = listenerRef.get();
					if(listener != null) {
						listener.onTouitListFinished(callerTask.updateTask, taskSuccess);
					} else {
						listeners.remove(listenerRef);
					}
				}
			}
		}
	};

	/**
	 * reload(a, b, c) becomes reloadAccounts(a, true, b, c, false): the main Twitter flavors
	 * always come with the Twitter timeline.
	 */
	public final void reload(boolean twitterMain, boolean twitterSecond, boolean facebookMain) {
		reloadWithOptions(twitterMain, twitterSecond, facebookMain, false);
	}

	public final void reloadWithOptions(boolean twitterMain, boolean twitterSecond, boolean facebookMain, boolean forceFeedsReload) {
		reloadAccounts(twitterMain, true, twitterSecond, facebookMain, forceFeedsReload);
	}

	/**
	 * The enabled flags choose the networks, and twitterMain adds flavor 2 next to flavor 1. Note
	 * that twitterMain alone does not get past the early return.
	 */
	public final void reloadAccounts(boolean twitterEnabled, boolean twitterMain,
			boolean twitterSecond, boolean facebookEnabled,
			boolean forceFeedsReload) {
		PlumeLog.logDebug(RestUpdateManager.class, "reloadREST "+twitterEnabled+"/"+twitterSecond+"/"+facebookEnabled);
		if(!twitterEnabled && !twitterSecond && !facebookEnabled)
			return;
		List<TwitterAccount> mainAccounts;

		final List<UpdateFlavor<TwitterNetwork>> twitterUpdates = new ArrayList<UpdateFlavor<TwitterNetwork>>();
		final List<UpdateFlavor<FacebookNetwork>> facebookUpdates = new ArrayList<UpdateFlavor<FacebookNetwork>>();

		// mainAccounts will contain every every twitter accounts
		if (twitterEnabled) {
			// Accounts that are not authorized are skipped with no notification.
			mainAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
			for (int i = 0; i < mainAccounts.size(); i++) {
				TwitterAccount account = mainAccounts.get(i);
				if(account.isAccountAuthorized()) {
					twitterUpdates.add(new UpdateFlavor<TwitterNetwork>(1, account));
					if (twitterMain)
						twitterUpdates.add(new UpdateFlavor<TwitterNetwork>(2, account));
				}
			}
		}

		if(twitterSecond) {
			mainAccounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
			for (int i = 0; i < mainAccounts.size(); i++) {
				TwitterAccount account = mainAccounts.get(i);
				if(account.isAccountAuthorized())
					twitterUpdates.add(new UpdateFlavor<TwitterNetwork>(account, forceFeedsReload));
			}
		}

		if (facebookEnabled) {
			List<FacebookAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(FacebookAccount.class);
			// Only the first registered Facebook account is ever updated.
			if(accounts.size() > 0) {
				FacebookAccount account = accounts.get(0);
				if (account.isAccountAuthorized())
					facebookUpdates.add(new UpdateFlavor<FacebookNetwork>(6, account));
			}
			// The first account exists but is not authorized, so listeners get it through
			// onFacebookAccount. This happens outside the lock.
			if(facebookUpdates.isEmpty() && !accounts.isEmpty()) {
				for (WeakReference<RestListener> listenerRef : listeners) {
					if (listenerRef.get() != null) {
						listenerRef.get().onFacebookAccount(accounts.get(0));
					} else
						listeners.remove(listenerRef);
				}
			}
		}

		lock.lock();
		try {
			// Captured before starting new tasks so the wake lock is taken only on the
			// idle-to-busy transition.
			boolean someUpdateRunningAtStart = !twitterThreads.isEmpty() || !facebookThreads.isEmpty();

			if(!twitterUpdates.isEmpty()) {
				@SuppressWarnings("rawtypes")
				List startedThreads = UpdateTwitterFactory.instance.startUpdateThread(twitterUpdates, restCallback, updateCallback, false);
				// HashSet drops tasks equal to ones already tracked.
				twitterThreads.addAll(startedThreads);
			}

			if(!facebookUpdates.isEmpty()) {
				@SuppressWarnings("rawtypes")
				List startedThreads = UpdateFacebookFactory.instance.startUpdateThread(facebookUpdates, restCallback, updateCallback, false);
				facebookThreads.addAll(startedThreads);
			}

			boolean wereActive = !twitterThreads.isEmpty() || !facebookThreads.isEmpty();
			// One acquire per busy period pairs with the single release in onAsyncTaskFinished
			// once both sets are empty.
			if (wereActive && !someUpdateRunningAtStart)
				acquireWakeLock();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Both sets are read and written under lock.
	 */
	private final HashSet<UpdateAsyncTask<TwitterNetwork>> twitterThreads = new HashSet<UpdateAsyncTask<TwitterNetwork>>();
	private final HashSet<UpdateAsyncTask<FacebookNetwork>> facebookThreads = new HashSet<UpdateAsyncTask<FacebookNetwork>>();

	/**
	 * Created on the first acquire and kept afterwards.
	 */
	private PowerManager.WakeLock wakeLock;

	private void acquireWakeLock() {
		if(wakeLock==null) {
			// acquire a partial Wake lock to let the update finish
			PowerManager mgr = (PowerManager) Touiteur.appContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlumeServiceRest");
		} else
			PlumeLog.logWtf(RestUpdateManager.class, "starting update threads with the wakelock already held", new IllegalStateException());
		// Acquired with no timeout; it stays held until releaseWakeLock runs.
		wakeLock.acquire();

		for (WeakReference<RestListener> listenerRef : listeners) {
			if (listenerRef.get() != null)
				listenerRef.get().onLoadingChanged(true);
			else
				listeners.remove(listenerRef);
		}
	}

	/**
	 * Listeners hear onLoadingChanged(false) before the hold state is checked, so they are told
	 * even when the lock turns out not to be held.
	 */
	private void releaseWakeLock() {
		PlumeLog.logInfo(RestUpdateManager.class, "pop all REST");
		if (wakeLock != null) {

			for (WeakReference<RestListener> listenerRef : listeners) {
				if (listenerRef.get() != null)
					listenerRef.get().onLoadingChanged(false);
				else
					listeners.remove(listenerRef);
			}

			if(!wakeLock.isHeld()) {
				PlumeLog.logWtf(RestUpdateManager.class, "running update threads with the wakelock not held", new IllegalStateException());
				return;
			}

			wakeLock.release();
			// Wake locks are reference-counted by default, so still being held after one release
			// means an extra acquire happened.
			if(wakeLock.isHeld())
				PlumeLog.logWtf(RestUpdateManager.class, "we have an extra wakelock running after all threads are done", new IllegalStateException());
		} else
			PlumeLog.logWtf(RestUpdateManager.class, "running update threads with the wakelock gone", new IllegalStateException());
	}

	/**
	 * Reentrant lock that guards both task sets and the wake-lock transitions.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	@Override
	protected final void finalize() throws Throwable {
		// Goes through releaseWakeLock, which also notifies listeners.
		releaseWakeLock();
		super.finalize();
	}
}
