package com.bridatra.socialapi;

import androidx.annotation.NonNull;

import com.bridatra.touiteur.log.TouiteurLog;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Generic Thread class for updating an account stream
 */
public abstract class UpdateThread<N extends SocialNetwork> implements Callable<Collection<?>> {
    /**
     * Identifies the stream this thread updates; fixed at construction and used as the factory's
     * key for deduplication.
     */
    private final UpdateFlavor<N> flavor;
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Guarded by lock for writes and dispatch; becomes null after resetUpdater, so every use
     * checks for null under the lock.
     */
    private TouitReceiver<N> updater;
    /**
     * Zero until call() starts, which keeps isTooLong false for a thread still queued.
     */
    private long lastStartTime;

    protected UpdateThread(@NonNull UpdateFlavor<N> updateFlavor, @NonNull TouitReceiver<N> updater) {
        if (updateFlavor == null) throw new NullPointerException();
        if (updater == null) throw new NullPointerException();
        this.updater = updater;
        this.flavor = updateFlavor;
    }

    /**
     * @return the listener currently attached to this Thread or null
     */
    public TouitReceiver<N> getUpdater() {
        return updater;
    }

    /**
     * Reset the updater for this thread;
     * most likely because we finished this update
     */
    public void resetUpdater() {
        lock.lock();
        try {
            updater = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * True only once started and more than 180000 ms (3 minutes) have passed, e.g. started at 1000
     * gives true after 181000.
     */
    public boolean isTooLong() {
        return lastStartTime != 0L && System.currentTimeMillis() > lastStartTime + 180000L;
    }

    /**
     * @return the Account tied to this Thread
     */
    public Account<N> getAccount() {
        return flavor.account;
    }

    /**
     * Get the type of the stream being updated by this Thread
     */
    public final int getMainType() {
        return flavor.mainType;
    }

    /**
     * @return the UpdateFlavor for this thread
     */
    public UpdateFlavor<N> getUpdateFlavor() {
        return flavor;
    }

    @Override
    public Collection<?> call() throws Exception {
        try {
            // Set before runUpdate so the factory can detect a stuck update while it is still
            // running.
            lastStartTime = System.currentTimeMillis();
            LogManager.getLogger().v("PlumeSocial", "Start UpdateThread "+flavor);
            return runUpdate();
        } finally {
            LogManager.getLogger().v("PlumeSocial", "Done UpdateThread "+flavor);
        }
    }

    @Override
    public String toString() {
        StringBuilder toRet = new StringBuilder(64);
        // Thread id is that of the caller of toString; the executor uses this string as the worker
        // thread name.
        toRet.append('{').append(flavor)
                .append(" id=").append(Thread.currentThread().getId())
                .append('}');
        return toRet.toString();
    }

    /**
     * @return true if the updater is the same as we're switching to
     */
    public boolean setUpdater(final TouitReceiver<N> updater) {
        if (updater == null) throw new NullPointerException();
        boolean rc;
        lock.lock();
        try {
            // Compared by identity, not equals.
            rc = this.updater == updater;
            if (!rc) {
                LogManager.getLogger().i("PlumeSocial", "change the updater in "+this+" from "+this.updater+" to "+updater);
            }
            this.updater = updater;
        } finally {
            lock.unlock();
        }
        return rc;
    }

    protected void onUpdateExceptionOccured(Throwable e) {
        lock.lock();
        try {
            if (updater != null) {
                updater.onUpdateExceptionOccurred(e, flavor.account, this);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null when no updater is attached, so callers must handle a missing newest item.
     */
    protected TimeStampedTouit<N> getLastTouit() {
        lock.lock();
        try {
            if (updater == null) return null;
            return updater.getNewest(flavor.account, flavor.mainType);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the downloaded items
     */
    protected abstract Collection<?> runUpdate();

    /**
     * @param exception an Exception thrown during the download of Touits
     * @return the Throwable to report to the updater
     */
    protected Throwable checkError(Throwable exception) {
        return exception;
    }

    /**
     * Dispatch the given Touits to the current updater
     * @param touits list of Touit to dispatch
     */
    protected void fillDb(Collection<?> touits) {
        // Empty results skip the start/finish notifications entirely.
        if (touits.isEmpty()) return;

        // Held across the whole dispatch so the updater cannot be swapped or reset between start
        // and finish calls.
        lock.lock();
        try {
            if (updater == null) return;

            updater.onStartUpdateTouits(flavor.mainType);
            boolean success = false;
            try {
                // Index-based so subclasses can read from any collection shape through getTouit.
                for(int i=0; i<touits.size(); ++i) {
                    TimeStampedTouit<N> touit = getTouit(touits, i);
                    if (touit != null) {
                        updater.onNewTouit(touit);
                    }
                }
                success = true;
            } catch (IndexOutOfBoundsException e) {
                throw e;
            } catch (Throwable e) {
                LogManager.getLogger().e("PlumeSocial", "udpate "+flavor+" failed", e);
                updater.onUpdateExceptionOccurred(checkError(e), flavor.account, this);
            } finally {
                TouiteurLog.e(UpdateThread.class, "[SNACKBAR_DUPLICATION] !!! fillDb call onFinishedUpdateTouits");
                updater.onFinishedUpdateTouits(success, flavor.account, flavor.mainType);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Retrieve the Touit from downloaded response at given index, or null to skip it
     */
    protected abstract TimeStampedTouit<N> getTouit(Collection<?> touits, int index);
}
