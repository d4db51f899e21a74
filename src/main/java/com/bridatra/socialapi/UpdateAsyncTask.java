/*
 * Runs one UpdateTask on a pool thread and hands the result to the task's fillDb, or reports the
 * failure to the task's current listener. Cancellation, interruption and execution errors become a
 * single error value. That value is logged by kind and passed to UpdateListener.onUpdateFailed,
 * after which the listener reference is cleared. The UI callback is kept so UpdateManager can
 * compare it when deciding whether to reuse a running task.
 */
package com.bridatra.socialapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.tophe.HttpException;
import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public final class UpdateAsyncTask<N> extends AsyncTask<Collection<?>> {

    public final UpdateTask<N> updateTask;
    final AsyncCallback<Collection<?>> callback;

    public UpdateAsyncTask(@NonNull UpdateTask<N> updateTask, @Nullable AsyncCallback<Collection<?>> callback) {
        super(updateTask, callback);
        this.updateTask = Objects.requireNonNull(updateTask);
        this.callback = callback;
    }

    @Override
    public final void run() {
        Throwable error = null;
        try {
            // Runs the callable. The finally block then reads the outcome through get(), which
            // returns the stored result or throws, so success and failure both pass through it.
            super.run();
        } finally {
            try {
                final Collection<?> result = get();
                updateTask.fillDb(result);
            } catch (final CancellationException e) {
                // A cancelled run is reported as an InterruptedException whose cause is the
                // CancellationException.
                final InterruptedException t = new InterruptedException();
                t.initCause(e);
                error = t;
            } catch (InterruptedException t) {
                error = t;
            } catch (ExecutionException e) {
                error = e.getCause();
                if (error instanceof HttpException) {
                    HttpException httpError = (HttpException) error;
                    // Temporary HTTP failures are logged as warnings with just the message; other
                    // HTTP errors log the full exception.
                    if (httpError.isTemporaryFailure()) {
                        AppLogger.instance.w("PlumeSocial", "error during updateAccount " + updateTask.getUpdateFlavor() + " " +error.getMessage());
                    } else {
                        AppLogger.instance.e("PlumeSocial", "error during updateAccount "+updateTask.getUpdateFlavor(), httpError);
                    }
                } else if (error instanceof IOException || error.getCause() instanceof IOException) {
                    AppLogger.instance.e("PlumeSocial", "error during updateAccount "+updateTask.getUpdateFlavor() + " " +error.getMessage());
                } else if (error instanceof TimeoutException || error.getCause() instanceof TimeoutException) {
                    AppLogger.instance.e("PlumeSocial", "error during updateAccount "+updateTask.getUpdateFlavor() + " " +error.getMessage());
                } else {
                    AppLogger.instance.e("PlumeSocial", "error during updateAccount "+ updateTask.getUpdateFlavor(), error);
                }
                // IndexOutOfBoundsException is wrapped in an Error and, like any Error, rethrown
                // after the failure report in the finally block; that throw skips resetUpdater.
                if (error instanceof IndexOutOfBoundsException) {
                    throw new Error(error);
                }
                if (error instanceof Error) {
                    throw (Error) error;
                }
            } finally {
                if (error != null) {
                    final UpdateListener<N> updater = updateTask.getUpdater();
                    if (updater != null) {
                        updater.onUpdateFailed(error, updateTask.getAccount(), updateTask);
                    }
                }
            }
            updateTask.resetUpdater();
        }
    }

    @Override
	public final String toString() {
		return updateTask.toString();
	}
}
