/*
 * Wraps an UpdateThread as an AsyncTask and, once the callable has run, drives what happens to its
 * result. run() executes the callable, then in a finally block reads the outcome with get(). A
 * result goes to fillDb; a failure becomes a single error that is reported to the thread's current
 * receiver. After that the receiver is detached. Errors, and index errors wrapped as Error, are
 * reported first and then propagated, skipping the detach. The stored uiCallback is what the
 * factory compares when it decides whether to reuse this task.
 */
package com.bridatra.socialapi;

import androidx.annotation.NonNull;

import co.tophe.HttpException;
import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * This is a specific {@link co.tophe.async.AsyncTask} that runs an {@link UpdateThread} and dispatches its result
 */
public class UpdateThreadFuture<N extends SocialNetwork> extends AsyncTask<Collection<?>> {

    private final UpdateThread<N> thread;
    /**
     * UI callback passed during the creation of this UpdateThreadFuture
     */
    final AsyncCallback<Collection<?>> uiCallback;

    /**
     * @param thread the thread implementing this task
     * @param callback an optional UI callback
     */
    @SuppressWarnings("ConstantConditions")
    public UpdateThreadFuture(@NonNull UpdateThread<N> thread, AsyncCallback<Collection<?>> callback) {
        super(thread, callback);
        if (thread==null) throw new NullPointerException();
        this.thread = thread;
        uiCallback = callback;
    }

    /**
     * Delegates to UpdateThread, which flags a run that started more than 180000 ms ago.
     */
    boolean isUpdateTooLong() {
        return thread.isTooLong();
    }

    @Override
    public void run() {
        Throwable error = null;
        try {
            // The dispatch below sits in finally, so it runs even if the task itself throws.
            super.run();
        } finally {
            try {
                try {
                    // The task has already finished, so get() either returns the downloaded
                    // collection or throws one of the exceptions caught below.
                    final Collection<?> touits = get();

                    // store result into database
                    thread.fillDb(touits);

                } catch (CancellationException e) {
                    // Cancellation is reported as an InterruptedException that carries the
                    // original exception as its cause, so receivers see one interrupt type for
                    // both cases.
                    InterruptedException interruptedException = new InterruptedException();
                    interruptedException.initCause(e);
                    error = interruptedException;
                } catch (InterruptedException e) {
                    error = e;
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    error = cause;
                    if (cause instanceof HttpException) {
                        HttpException httpException = (HttpException) cause;
                        // Temporary HTTP failures are logged at warning level with the message
                        // only; other HTTP failures include the stack trace.
                        if (httpException.isTemporaryFailure()) {
                            LogManager.getLogger().w("PlumeSocial", "error during updateAccount " + thread.getUpdateFlavor() + " " + cause.getMessage());
                        } else {
                            LogManager.getLogger().e("PlumeSocial", "error during updateAccount " + thread.getUpdateFlavor(), httpException);
                        }
                    } else if (cause instanceof IOException || cause.getCause() instanceof IOException) {
                        LogManager.getLogger().e("PlumeSocial", "error during updateAccount " + thread.getUpdateFlavor() + " " + cause.getMessage());
                    } else if (cause instanceof TimeoutException || cause.getCause() instanceof TimeoutException) {
                        LogManager.getLogger().e("PlumeSocial", "error during updateAccount " + thread.getUpdateFlavor() + " " + cause.getMessage());
                    } else {
                        LogManager.getLogger().e("PlumeSocial", "error during updateAccount " + thread.getUpdateFlavor(), cause);
                    }

                    // These are rethrown to the outer catch. Note that an
                    // IndexOutOfBoundsException rethrown by fillDb is not caught here, so it
                    // reaches the outer catch with no pending error and is not reported.
                    if (cause instanceof IndexOutOfBoundsException) {
                        throw new Error(cause);
                    } else if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                }
            } catch (Throwable e) {
                // report the pending error before propagating, the updater is not reset in that case
                if (error != null) {
                    // Reports the pending error before propagating, because the code after this
                    // block is skipped.
                    TouitReceiver<N> updater = thread.getUpdater();
                    if (updater != null)
                        updater.onUpdateExceptionOccurred(error, thread.getAccount(), getUpdateThread());
                }
                throw e;
            }

            // Normal path: report at most one error, after fillDb or in its place.
            if (error != null) {
                TouitReceiver<N> updater = thread.getUpdater();
                if (updater != null)
                    updater.onUpdateExceptionOccurred(error, thread.getAccount(), getUpdateThread());
            }

            // Clears the receiver so that later calls on the thread find none and do nothing.
            thread.resetUpdater();
        }
    }

    /**
     * @return the UpdateThread inside this UpdateThreadFuture
     */
    public UpdateThread<N> getUpdateThread() {
        return thread;
    }

    @Override
    public String toString() {
        // The executor uses this value as the worker thread name.
        return thread.toString();
    }
}
