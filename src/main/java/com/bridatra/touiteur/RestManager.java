/*
 * Singleton that starts Twitter and Facebook update threads on request, tracks their futures until
 * they finish, and keeps a partial wake lock held while any of them runs. reloadREST turns
 * authorized accounts into update flavors and hands them to the factories together with
 * touitReceiver and threadCallback. Those two objects report new touits, errors, starts and
 * finishes to weakly held RestListeners. The two future sets and the wake lock are only touched
 * under lock: the wake lock is taken when the sets go from empty to non-empty and released when
 * the last future is removed.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.os.PowerManager;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.BaseAsyncCallback;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.NamedWeakReference;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.socialapi.UpdateFlavor;
import com.bridatra.socialapi.UpdateThread;
import com.bridatra.socialapi.UpdateThreadFuture;
import com.bridatra.socialapi.facebook.FacebookAccount;
import com.bridatra.socialapi.facebook.FacebookNetwork;
import com.bridatra.socialapi.facebook.UpdateFacebookFactory;
import com.bridatra.socialapi.facebook.UpdateFacebookHome;
import com.bridatra.socialapi.twitter.TwitterAccount;
import com.bridatra.socialapi.twitter.TwitterNetwork;
import com.bridatra.socialapi.twitter.UpdateThreadTwitter;
import com.bridatra.socialapi.twitter.UpdateTwitterFactory;
import com.bridatra.touiteur.log.TouiteurLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class RestManager {

	public final static RestManager instance = new RestManager();
	private RestManager() {}
	
	/**
	 * Weak references let listeners be collected without unregistering. Cleared references are
	 * pruned wherever the list is walked. Because the list is copy-on-write, remove() inside these
	 * loops is allowed: each iterator reads a snapshot.
	 */
	private final CopyOnWriteArrayList<WeakReference<RestListener>> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Guards twitterThreads, facebookThreads and wakeLock, and orders listener registration
	 * against thread start and finish so that state replayed to a new listener matches the sets.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public void addRestListener(RestListener listener) {
		lock.lock();
		try {
			// Prunes cleared entries and makes a second registration of the same instance
			// (compared by identity) a no-op.
			for (WeakReference<RestListener> weak : listeners) {
				if (weak.get()==null)
					listeners.remove(weak);
				else if (weak.get()==listener)
					return;
			}

			TouiteurLog.i(RestManager.class, "add RestListener "+listener);
			if (TouiteurActivity.WORKING_LOGGER!=null)
				TouiteurActivity.WORKING_LOGGER.d("add RestListener "+listener);
			listeners.add(new NamedWeakReference<RestListener>(listener));

			// Replays current state to the new listener, so it sees the running flag and every
			// thread already started without waiting for the next event.
			listener.onUpdateThreadRunningChanged(!twitterThreads.isEmpty() || !facebookThreads.isEmpty());
			for (UpdateThreadFuture<TwitterNetwork> thread : twitterThreads)
				listener.onRestThreadStarted(thread.getUpdateThread());
			for (UpdateThreadFuture<FacebookNetwork> thread : facebookThreads)
				listener.onRestThreadStarted(thread.getUpdateThread());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes only the first entry for this listener, pruning any cleared entries met before it.
	 */
	public void removeRestListener(RestListener listener) {
		lock.lock();
		try {
			TouiteurLog.i(RestManager.class, "remove RestListener "+listener);
			for (WeakReference<RestListener> weak : listeners) {
				if (weak.get()==null) {
					listeners.remove(weak);
				} else if (weak.get()==listener) {
					listeners.remove(weak);
					return;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Futures of update threads started but not yet finished; a non-empty pair of sets means the
	 * wake lock should be held.
	 */
	private final HashSet<UpdateThreadFuture<TwitterNetwork>> twitterThreads = new HashSet<>();
	private final HashSet<UpdateThreadFuture<FacebookNetwork>> facebookThreads = new HashSet<>();

	private final RestTouitReceiver touitReceiver = new RestTouitReceiver();
	
	/**
	 * Lets the superclass store each touit, then forwards it to listeners only when the superclass
	 * reports it as added, so duplicates it rejects produce no event.
	 */
	private class RestTouitReceiver extends TouitReceiverInDb {

		@Override
		public Boolean onNewTouit(final TimeStampedTouit<?> touit) {
			Boolean added = super.onNewTouit(touit);
			// Identity comparison with Boolean.TRUE: any other result, including null, counts as
			// not added.
			if (added==Boolean.TRUE) {
				for (WeakReference<RestListener> weak : listeners) {
					if (weak.get()==null) {
						listeners.remove(weak);
						continue;
					}
					weak.get().addedNewTouit(touit);
				}
			}
			return added;
		}

		@Override
		public void onUpdateExceptionOccurred(Throwable exception,
				Account account, UpdateThread caller) {
			super.onUpdateExceptionOccurred(exception, account, caller);
			for (WeakReference<RestListener> weak : listeners) {
				if (weak.get()==null) {
					listeners.remove(weak);
					continue;
				}
				weak.get().onRestThreadUpdateException(exception, account, caller);
			}
		}
		
	}

	/**
	 * Receives lifecycle events for every future started by reloadREST; tasks are cast to
	 * UpdateThreadFuture because only those are started with this callback.
	 */
	private final AsyncCallback<Collection<?>> threadCallback = new BaseAsyncCallback<Collection<?>>() {

		@Override
		public void onAsyncTaskStarted(AsyncTask<Collection<?>> task) {
			super.onAsyncTaskStarted(task);
			@SuppressWarnings("unchecked")
			UpdateThreadFuture<?> future = (UpdateThreadFuture<?>) task;
			for (WeakReference<RestListener> weak : listeners) {
				if (weak.get()==null) {
					listeners.remove(weak);
					continue;
				}
				weak.get().onRestThreadStarted(future.getUpdateThread());
			}
		}

		@Override
		public void onAsyncTaskFinished(AsyncTask<Collection<?>> task) {
			super.onAsyncTaskFinished(task);
			@SuppressWarnings("unchecked")
			UpdateThreadFuture<?> future = (UpdateThreadFuture<?>) task;
			// stopped is true only if this future was still tracked and no other tracked future of
			// the same network shares its main type. Example: two Twitter futures of one main type
			// finish in turn; the first reports false, the second true.
			boolean stopped = false;
			try { 
				RestManager.this.lock.lock();
				try {
					if (future.getUpdateThread() instanceof UpdateThreadTwitter) {
						if (twitterThreads.remove(future)) {
							stopped = true;
							for (UpdateThreadFuture<TwitterNetwork> thread : twitterThreads) {
								if (thread.getUpdateThread().getMainType()==future.getUpdateThread().getMainType()) {
									stopped = false;
									break;
								}
							}
						}
					} else if (future.getUpdateThread() instanceof UpdateFacebookHome) {
						if (facebookThreads.remove(future)) {
							stopped = true;
							for (UpdateThreadFuture<FacebookNetwork> thread : facebookThreads) {
								if (thread.getUpdateThread().getMainType()==future.getUpdateThread().getMainType()) {
									stopped = false;
									break;
								}
							}
						}
					}
				} catch (Throwable t) {
					TouiteurLog.e(RestManager.class, "Failed to process finishing thread "+future, t);
				}
				
				// The last tracked future has finished, so the wake lock taken when the first one
				// started is released here, still under lock.
				if (twitterThreads.isEmpty() && facebookThreads.isEmpty())
					releaseWakeLock();
			} finally {
				RestManager.this.lock.unlock();
			}
			// Listeners are notified after the lock is released, so a listener may call back into
			// this manager without holding it.
			for (WeakReference<RestListener> weak : listeners) {
				RestListener listener = weak.get();
				if (listener!=null)
					listener.onRestThreadFinished(future.getUpdateThread(), stopped);
				else
					listeners.remove(weak);
			}
		}
	};

	/**
	 * Non-null exactly while update threads are tracked; replaced by a fresh instance on each
	 * acquire.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Does nothing when all three flags are false. Example: tl and dm with two authorized Twitter
	 * accounts yield 2×2 + 2 = 6 Twitter flavors, all passed to the factory in one call.
	 */
	public void reloadREST(boolean tl, boolean dm, boolean facebookhome) {
		TouiteurLog.d(RestManager.class, "reloadREST "+tl+"/"+dm+"/"+facebookhome);
		if (!tl && !dm && !facebookhome)
			return;
		
		ArrayList<UpdateFlavor> updateFlavors = new ArrayList<>();
		if (tl) {
			List<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
			for (int i=0; i<accounts.size(); i++) {
				TwitterAccount twitterAccount = accounts.get(i);
				if (twitterAccount.isAccountAuthorized()) {
					updateFlavors.add(new UpdateFlavor(1, twitterAccount));
					updateFlavors.add(new UpdateFlavor(2, twitterAccount));
				}
			}
		}

		if (dm) {
			List<TwitterAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(TwitterAccount.class);
			for (int i=0; i<accounts.size(); i++) {
				TwitterAccount twitterAccount = accounts.get(i);
				if (twitterAccount.isAccountAuthorized()) {
					updateFlavors.add(new UpdateFlavor(3, twitterAccount));
				}
			}
		}

		ArrayList<UpdateFlavor> facebookFlavors = new ArrayList<>();
		if (facebookhome) {
			// Only the first Facebook account is used. If it exists but is not authorized, every
			// listener gets onBadFacebookAccount and no Facebook thread starts; with no account
			// nothing is reported.
			ArrayList<FacebookAccount> accounts = AccountRegistry.getInstance().getAccountsOfType(FacebookAccount.class);
			if (accounts.size()>0) {
				FacebookAccount facebookAccount = accounts.get(0);
				if (facebookAccount.isAccountAuthorized()) {
					facebookFlavors.add(new UpdateFlavor(6, facebookAccount));
				}
			}
			if (facebookFlavors.isEmpty() && !accounts.isEmpty()) {
				for (WeakReference<RestListener> weak : listeners) {
					if (weak.get()==null) {
						listeners.remove(weak);
						continue;
					}
					weak.get().onBadFacebookAccount(accounts.get(0));
				}
			}
		}
		
		this.lock.lock();
		try {
			// Emptiness is taken before starting anything, so the wake lock is acquired only on
			// the transition from idle to running, not on every reload.
			boolean twitthreadsEmpty = twitterThreads.isEmpty() && facebookThreads.isEmpty();
			
			if (!updateFlavors.isEmpty()) {
				UpdateTwitterFactory updateFactory = UpdateTwitterFactory.instance;
				List<UpdateThreadFuture<TwitterNetwork>> futures = updateFactory.startUpdateThread(updateFlavors, touitReceiver, threadCallback, false);
				twitterThreads.addAll(futures);
			}
			if (!facebookFlavors.isEmpty()) {
				UpdateFacebookFactory updateFactory = UpdateFacebookFactory.instance;
				List<UpdateThreadFuture<FacebookNetwork>> futures = updateFactory.startUpdateThread(facebookFlavors, touitReceiver, threadCallback, false);
				facebookThreads.addAll(futures);
			}
			boolean somethingRunning = !twitterThreads.isEmpty() || !facebookThreads.isEmpty();
			if (somethingRunning && twitthreadsEmpty) {
				acquireWakeLock();
			}
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * Called only with lock held. A partial wake lock keeps the CPU running while threads update,
	 * and listeners learn that updates are running. An existing lock means a release was missed,
	 * which is logged rather than acquired again.
	 */
	private void acquireWakeLock() {
		if (wakeLock==null) {
			PowerManager pm = (PowerManager) Touiteur.appContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlumeServiceRest");
			wakeLock.acquire();
			for (WeakReference<RestListener> weak : listeners) {
				if (weak.get()!=null)
					weak.get().onUpdateThreadRunningChanged(true);
				else
					listeners.remove(weak);
			}
		} else {
			TouiteurLog.wtf(RestManager.class, "starting update threads with the wakelock already held", new IllegalStateException());
		}
	}

	/**
	 * Called only with lock held, when both sets become empty. Listeners are told updates stopped
	 * before the lock is released. The field is cleared even when the lock was not held, so the
	 * next acquireWakeLock starts fresh.
	 */
	private void releaseWakeLock() {
		TouiteurLog.i(RestManager.class, "pop all REST");
		if (wakeLock!=null) {
			for (WeakReference<RestListener> weak : listeners) {
				if (weak.get()!=null)
					weak.get().onUpdateThreadRunningChanged(false);
				else
					listeners.remove(weak);
			}
			if (wakeLock.isHeld()) {
				wakeLock.release();
				if (wakeLock.isHeld()) {
					TouiteurLog.wtf(RestManager.class, "we have an extra wakelock running after all threads are done", new IllegalStateException());
				}
			} else {
				TouiteurLog.wtf(RestManager.class, "running update threads with the wakelock not held", new IllegalStateException());
			}
			wakeLock = null;
		} else {
			TouiteurLog.wtf(RestManager.class, "running update threads with the wakelock gone", new IllegalStateException());
		}
	}

	/**
	 * Events from this manager. onRestThreadFinished's completed flag is the stopped value
	 * computed in onAsyncTaskFinished.
	 */
	public static interface RestListener {
		void onUpdateThreadRunningChanged(boolean running);
		void addedNewTouit(TimeStampedTouit<?> touit);
		void onRestThreadFinished(UpdateThread<?> thread, boolean completed);
		void onRestThreadStarted(UpdateThread<?> thread);
		void onRestThreadUpdateException(Throwable exception, Account<?> account, UpdateThread<?> caller);
		void onBadFacebookAccount(FacebookAccount account);
	}

}
