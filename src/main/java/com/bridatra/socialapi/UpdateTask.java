/*
 * Base callable for one update. call() records a start time and runs the subclass's runUpdate, and
 * UpdateAsyncTask later hands the result to fillDb. UpdateManager may swap the listener while the
 * task runs, so every read or write of it here, except in getUpdater, happens under mUpdaterLock.
 * fillDb walks the result, passes each touit to the listener, and wraps the batch in begin, done
 * and end calls.
 */
package com.bridatra.socialapi;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridatra.touiteur.log.PlumeLog;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public abstract class UpdateTask<N> implements Callable<Collection<?>> {
    private final UpdateFlavor<N> flavor;

    private UpdateListener<N> mUpdater;
    private final ReentrantLock mUpdaterLock = new ReentrantLock();

    private static final long MAX_UPDATE_DURATION = 180000L; // 3 min * 60s * 1000ms

    /**
     * Stays 0 until call() begins, so a task still queued in the pool never counts as too long.
     */
    private long startTime;

    public UpdateTask(@NonNull UpdateFlavor<N> flavor, @NonNull UpdateListener<N> updater) {
        this.mUpdater = Objects.requireNonNull(updater);
        this.flavor = Objects.requireNonNull(flavor);
    }

    public @Nullable UpdateListener<N> getUpdater() {
        // Read without taking mUpdaterLock.
        return mUpdater;
	}

	public void resetUpdater() {
        mUpdaterLock.lock();
        try {
            mUpdater = null;
        } finally {
            mUpdaterLock.unlock();
        }
	}

    /**
     * Threads can last max 3min
     * If this UpdateTask is taking too long, we will cancel the Thread
     * @return <code>true</code> is the Thread should be dead by now
     */
    public boolean isTooLong() {
        // Example: started at 1000 ms and still running at 181001 ms gives 181001 > 181000, so the
        // result is true.
        return startTime != 0 && (System.currentTimeMillis() > (startTime+ MAX_UPDATE_DURATION));
    }
	
	protected abstract TimeStampedTouit<N> getTouit(@NonNull final Collection<?> items, final int index);

	@NonNull
    public Account<N> getAccount() {
		return flavor.account;
	}

	public final int getMainType() {
		return flavor.mainType;
	}
	
	public UpdateFlavor<N> getUpdateFlavor() {
		return flavor;
	}

    @Override
    public Collection<?> call() throws Exception {
        try {
        	startTime = System.currentTimeMillis();
            AppLogger.getInstance().v("PlumeSocial", "Start UpdateThread " + flavor);
            return runUpdate();
        } finally {
            AppLogger.getInstance().v("PlumeSocial", "Done UpdateThread " + flavor);
        }
    }

    @Nullable
    protected abstract Collection<?> runUpdate();

    /**
     * Different instance of UpdateTask can actually update the same thread<br />
     * If that's the case, the {@code newUp} is kept by the UpdateAsyncTask and
     * the much closer one listening to update is {@code newUp}, {@code oldUp} should be released.
     * @see UpdateAsyncTask
     * @param newUp the closest UpdateTask, can be different than current instance
     * @return <code>true</code> if {@code newUp} was already the current updater
     */
    public boolean setUpdater(@NonNull UpdateListener<N> newUp) {
        Objects.requireNonNull(newUp);
        final boolean same;
        mUpdaterLock.lock();
        try {
            same = mUpdater == newUp;
            if (!same) {
                AppLogger.getInstance().i("PlumeSocial", "change the updater in "+this+" from "+mUpdater+" to " + newUp);
            }
            mUpdater = newUp;
        } finally {
            mUpdaterLock.unlock();
        }
        return same;
    }

    protected void onUpdateExceptionOccured(@NonNull Throwable t) {
        mUpdaterLock.lock();
        try {
            if (mUpdater != null) {
                mUpdater.onUpdateFailed(t, flavor.account, this);
            }
        } finally {
            mUpdaterLock.unlock();
        }
    }
	
	/**
	 * Hook for subclasses to map an error before fillDb passes it to onUpdateFailed; by default it
	 * returns the error unchanged.
	 */
	protected Throwable checkError(@NonNull Throwable t) {
		return t;
	}

    @Override
	public String toString() {
		StringBuilder out = new StringBuilder(64);
		// The id is that of the calling thread, not necessarily the one running the update.
		out.append('{').append(flavor).append(" id=").append(Thread.currentThread().getId()).append('}');
		return out.toString();
	}

    @Nullable
    protected TimeStampedTouit<N> getLastTouit() {
		final TimeStampedTouit<N> last;
        mUpdaterLock.lock();
        try {
            if (mUpdater==null) return null;
            last = mUpdater.getTouitAt(flavor.account, flavor.mainType);
        } finally {
			mUpdaterLock.unlock();
        }
		return last;
	}

    protected void fillDb(@NonNull Collection<?> items) {
    	// An empty result sends no begin, done or end callbacks at all.
    	if (items.isEmpty()) return;

        // Held across the whole batch, so a listener swap from UpdateManager waits until the end.
        // Because the lock is reentrant, listener callbacks on this thread can call locked methods
        // such as getLastTouit.
        mUpdaterLock.lock();
        try {
            if (mUpdater != null) {
                mUpdater.onUpdateBegin(flavor.mainType);
                boolean success = false;
                try {
                    Log.v("LikeService", "items.count = " + items.size());
                    // Walks from the last index down to 0; null entries from getTouit are skipped.
                    for (int i = items.size() - 1; i >= 0; i--) {
                        final TimeStampedTouit<N> t = getTouit(items, i);

                        if (t == null) continue;

                        mUpdater.isAccepted(t);
                    }
                    success = true;
                } catch (IndexOutOfBoundsException e) {
                    // Rethrown as is, though the finally block still reports done with success
                    // false and then end.
                    throw e;
                } catch (Throwable t) {
                    AppLogger.getInstance().e("PlumeSocial", "udpate " + flavor + " failed", t);
                    // Any other failure is logged and reported to the listener, and the loop stops
                    // with success still false.
                    mUpdater.onUpdateFailed(checkError(t), flavor.account, this);
                } finally {
					PlumeLog.logError(UpdateTask.class, "[SNACKBAR_DUPLICATION] !!! fillDb call onFinishedUpdateTouits");
					// Runs on every path once begin was sent, passing success as the first
					// argument and the main type as the list id.
					mUpdater.onUpdateDone(success, flavor.account, flavor.mainType);
					mUpdater.onUpdateEnd();
				}
            }
        } finally {
            mUpdaterLock.unlock();
        }
    }
}
