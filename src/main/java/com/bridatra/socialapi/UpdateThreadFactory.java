/*
 * Runs update work on a fixed pool of three worker threads and keeps at most one registered future
 * per update flavor in a map. startUpdateThread walks the requested flavors. For each one,
 * startOrReuseThread either hands the new receiver to a live future or drops that future, then
 * builds a fresh thread with createThread, registers it and queues it. When a task finishes,
 * afterExecute removes the map entry only if the entry still points at that same future. The
 * factory's monitor guards the map on both paths.
 */
package com.bridatra.socialapi;

import android.annotation.SuppressLint;
import androidx.collection.SimpleArrayMap;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.AsyncTaskFactory;

import com.bridatra.ThreadLocalized;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class will create and start UpdateThread.
 * It only creates one thread per UpdateFlavor and cancels ones that take too long
 */
public abstract class UpdateThreadFactory<N extends SocialNetwork> {

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both 3, so the pool stays at three threads. The queue is
     * unbounded, so extra tasks wait in line instead of being rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, queue) {
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // The runnable's toString comes from UpdateThread. It is evaluated here on the worker,
            // so the thread name carries the flavor and the worker's own id.
            t.setName(r.toString());
            // Pool threads are reused across tasks, so the language is applied again before every
            // task rather than once per thread.
            ThreadLocalized.setUILanguage(TouitContext.getContext(), TouitContext.getUserLanguage());
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (r instanceof UpdateThreadFuture) {
                UpdateThreadFuture updateThreadFuture = (UpdateThreadFuture) r;
                final UpdateFlavor updateFlavor = updateThreadFuture.getUpdateThread().getUpdateFlavor();
                // Takes the same monitor that startUpdateThread holds, so this removal cannot
                // interleave with a lookup or replacement in progress.
                synchronized (UpdateThreadFactory.this) {
                    // Not this future when the entry was already removed or replaced, e.g. after
                    // startOrReuseThread cancelled and replaced it.
                    if (futures.get(updateFlavor) != updateThreadFuture || futures.remove(updateFlavor) == null) {
                        LogManager.getLogger().w("PlumeSocial", "Failed to release " + updateThreadFuture.getUpdateThread() + " out of " + futures.size() + " threads");
                    }
                }
            } else {
                LogManager.getLogger().wtf("PlumeSocial", "Unknown closing runnable "+r);
            }
        }
    };

    /**
     * SimpleArrayMap is not synchronized, so every access happens under the factory monitor.
     * Lookups depend on UpdateFlavor's equals and hashCode.
     */
    private final SimpleArrayMap<UpdateFlavor<N>, UpdateThreadFuture<N>> futures = new SimpleArrayMap<UpdateFlavor<N>, UpdateThreadFuture<N>>();

    @SuppressLint("NewApi")
    protected UpdateThreadFactory() {
    }

    /**
     * Returns one future per input flavor, in order. If a flavor appears twice, the second pass
     * finds the first future: it reuses it, or cancels it when directUpdate is true.
     */
    public synchronized List<UpdateThreadFuture<N>> startUpdateThread(List<UpdateFlavor<N>> flavors, final TouitReceiver<N> updater, final AsyncCallback<Collection<?>> uiCallback, final boolean directUpdate) {
        List<UpdateThreadFuture<N>> threadList = new ArrayList<>(flavors.size());

        for (UpdateFlavor<N> flavor : flavors) {
            UpdateThreadFuture<N> updateThreadFuture = startOrReuseThread(flavor, updater, uiCallback, directUpdate);
            threadList.add(updateThreadFuture);
        }
        return threadList;
    }

    /**
     * Checks run in this order: a direct update, a run longer than 180 seconds, a changed UI
     * callback, then an already finished task. Each of these discards the existing future. Only a
     * live, matching future is reused.
     */
    private UpdateThreadFuture<N> startOrReuseThread(final UpdateFlavor<N> updateFlavor, final TouitReceiver<N> updater, final AsyncCallback<Collection<?>> uiCallback, final boolean directUpdate) {
        UpdateThreadFuture<N> foundRequest = futures.get(updateFlavor);

        if (foundRequest != null) {
            if (directUpdate) {
                LogManager.getLogger().d("PlumeSocial", "thread " + foundRequest + " needs to be canceled for " + updater);
                // The entry is removed right away, so when the cancelled task later reaches
                // afterExecute it no longer matches and only logs a warning.
                foundRequest.cancel(true);
                futures.remove(updateFlavor);
                foundRequest = null;
            } else {
                // UpdateThread records its start time only once call() begins. A future still
                // waiting in the queue has a start time of 0 and never counts as too long.
                if (foundRequest.isUpdateTooLong()) {
                    LogManager.getLogger().d("PlumeSocial", "thread " + foundRequest + " took too long, kill it");
                    foundRequest.cancel(true);
                    futures.remove(updateFlavor);
                    foundRequest = null;
                } else {
                    // Compares by identity, so a different callback object cancels the running
                    // update even if it would behave the same.
                    if (foundRequest.uiCallback != uiCallback) {
                        LogManager.getLogger().wtf("PlumeSocial", "cancel thread " + foundRequest + " uiCallback changed: " + uiCallback + " was " + foundRequest.uiCallback);
                        foundRequest.cancel(true);
                        futures.remove(updateFlavor);
                        foundRequest = null;
                    } else {
                        // Finished, but afterExecute has not yet removed the entry; reusing it
                        // would return a stale result.
                        if (foundRequest.isDone()) {
                            LogManager.getLogger().w("PlumeSocial", "thread " + foundRequest + " already done, don't reuse it");
                            futures.remove(updateFlavor);
                            foundRequest = null;
                        } else {
                            LogManager.getLogger().i("PlumeSocial", "trying to start the same thread " + updateFlavor);
                            // setUpdater returns false when it switched to a different receiver;
                            // the new receiver is kept anyway.
                            if (!foundRequest.getUpdateThread().setUpdater(updater))
                                LogManager.getLogger().e("PlumeSocial", "we can't have different threads listening to the same update");
                        }
                    }
                }
            }
        }

        if (foundRequest == null) {
            UpdateThread<N> thread = createThread(updateFlavor, updater);
            final UpdateThreadFuture<N> future = new UpdateThreadFuture<N>(thread, uiCallback);
            // Registered before execute. afterExecute waits on this monitor, which the caller
            // still holds, so it always finds the entry.
            futures.put(updateFlavor, future);
            // This factory ignores its arguments and returns the prebuilt future, so the null
            // callback below is never used.
            AsyncTaskFactory<Collection<?>> factory = new AsyncTaskFactory<Collection<?>>() {
                @Override
                public AsyncTask<Collection<?>> createAsyncTask(Callable<Collection<?>> callable, AsyncCallback<Collection<?>> callback) {
                    return future;
                }
            };
            AsyncTask<Collection<?>> runnable = factory.createAsyncTask(thread, null);
            executor.execute(runnable);
            return future;
        }

        return foundRequest;
    }

    /**
     * Called while the factory monitor is held; builds the UpdateThread that does the download for
     * one flavor.
     */
    protected abstract UpdateThread<N> createThread(UpdateFlavor<N> flavor, TouitReceiver<N> updater);
}
