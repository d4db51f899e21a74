/*
 * Keeps one running update task per UpdateFlavor and runs the tasks on a three-thread pool.
 * Callers start flavors through the synchronized list method, and subclasses supply the UpdateTask
 * for each flavor. An existing task for a flavor is either reused with its listener swapped, or
 * cancelled and replaced. When a task finishes, the pool's afterExecute hook removes it from the
 * map under the same lock, but only if the map still points to that task.
 */
package com.bridatra.socialapi;

import androidx.collection.SimpleArrayMap;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;
import co.tophe.async.AsyncTaskFactory;

import com.bridatra.LocalizedThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class UpdateManager<N extends Object> {

	/**
	 * Holds a list of running thread.
	 */
	private final SimpleArrayMap<UpdateFlavor<N>, UpdateAsyncTask<N>> mCurrentThreads = new SimpleArrayMap<UpdateFlavor<N>, UpdateAsyncTask<N>>();

    public synchronized List<UpdateAsyncTask<N>> startUpdateThread(List<UpdateFlavor<N>> flavors,
                                                                   UpdateListener<N> updater,
                                                                   AsyncCallback<Collection<?>> uiCallback,
                                                                   boolean force) {
        final List<UpdateAsyncTask<N>> startedUpdateTask = new ArrayList<UpdateAsyncTask<N>>(flavors.size());
        for (UpdateFlavor<N> flavor : flavors) {
            startedUpdateTask.add(startUpdateThread(flavor, updater, uiCallback, force));
        }
        return startedUpdateTask;
    }

    /**
     * @param flavor the update flavor to start
     * @param updater the update callback firing different lifecycle events
     * @param uiCallback the UI callback receiving successful task result 
     * @param force cancel the running thread for {@code flavor} and start a new one
     * @return the update thread for this {@code flavor}.
     */
	private UpdateAsyncTask<N> startUpdateThread(final UpdateFlavor<N> flavor,
                                                     final UpdateListener<N> updater,
                                                     final AsyncCallback<Collection<?>> uiCallback,
                                                     final boolean force) {
		UpdateAsyncTask<N> currentTask = mCurrentThreads.get(flavor);
		// Checks run in order: force, then too long, then a different UI callback (compared by
		// reference), then already done. Only a live task with the same callback survives, and it
		// gets the new listener.
		if (currentTask!=null) {
			if (force) {
				AppLogger.getInstance().d("PlumeSocial", "thread "+currentTask+" needs to be canceled for "+updater);
				currentTask.cancel(true);
				mCurrentThreads.remove(flavor);
				currentTask = null;
			} else if (currentTask.updateTask.isTooLong()) {
				AppLogger.getInstance().d("PlumeSocial", "thread "+currentTask+" took too long, kill it");
				currentTask.cancel(true);
				mCurrentThreads.remove(flavor);
				currentTask = null;
			} else if (currentTask.callback != uiCallback) {
				AppLogger.getInstance().wtf("PlumeSocial", "cancel thread " + currentTask + " uiCallback changed: " + uiCallback + " was " + currentTask.callback);
				currentTask.cancel(true);
                mCurrentThreads.remove(flavor);
                currentTask = null;
            } else if (currentTask.isDone()) {
				AppLogger.getInstance().w("PlumeSocial", "thread "+currentTask+" already done, don't reuse it");
				mCurrentThreads.remove(flavor);
				currentTask = null;
			} else {
				AppLogger.getInstance().i("PlumeSocial", "trying to start the same thread "+flavor);
				// setUpdater returns false when a different listener was attached; the listener is
				// replaced anyway and only an error is logged.
				if (!currentTask.updateTask.setUpdater(updater)) {
					AppLogger.getInstance().e("PlumeSocial", "we can't have different threads listening to the same update");
				}
            }
		}

		if (currentTask == null) {
			final UpdateTask<N> updateTask = createThread(flavor, updater);
            currentTask = new UpdateAsyncTask<N>(updateTask, uiCallback);
			// Registered before execution, so a second call for the same flavor finds the task
			// even while it is still queued.
			mCurrentThreads.put(flavor, currentTask);
            final UpdateAsyncTask<N> running = currentTask;
            // The factory just returns the UpdateAsyncTask already built, so task is the same
            // object as currentTask and the pool runs it directly.
            AsyncTask<Collection<?>> task = new AsyncTaskFactory<Collection<?>>() {
                @Override
                public AsyncTask<Collection<?>> createAsyncTask(final Callable<Collection<?>> callable, AsyncCallback<Collection<?>> uiCallback) {
                    return running;
                }
            }.createAsyncTask(updateTask, null);
            threadPool.execute(task);
        }

        return currentTask;
    }
	
	protected abstract UpdateTask<N> createThread(final UpdateFlavor<N> flavor, final UpdateListener<N> updater);

    private final BlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<>();
    /**
     * Three core and three maximum threads with an unbounded queue, so a fourth simultaneous
     * flavor waits in poolQueue rather than getting a new thread.
     */
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, poolQueue) {

        @Override
        protected final void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            // Names the worker after the task, e.g. "{3:name id=42}" from UpdateTask.toString,
            // then applies the account's locale before the update runs.
            t.setName(r.toString());
            LocalizedThread.applyLocale(SocialApi.getContext(), SocialApi.getAccountName());
        }

        @Override
        protected final void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (r instanceof UpdateAsyncTask) {
                final UpdateAsyncTask<N> task = (UpdateAsyncTask<N>) r;
                final UpdateFlavor<N> flavor = task.updateTask.getUpdateFlavor();
                synchronized (UpdateManager.this) {
                    // Removes the entry only when it still maps to this task. A cancelled task
                    // that was replaced by a newer one for the same flavor leaves the newer entry
                    // in place and only logs a warning.
                    if (mCurrentThreads.get(flavor) != task || mCurrentThreads.remove(flavor)==null) {
                        AppLogger.getInstance().w("PlumeSocial", "Failed to release " + task.updateTask + " out of " + mCurrentThreads.size() + " threads");
                    }
                }
            } else {
                AppLogger.getInstance().wtf("PlumeSocial", "Unknown closing runnable " + r);
            }
        }

    };

}
