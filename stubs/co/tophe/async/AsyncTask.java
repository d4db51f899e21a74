// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a Callable run as a FutureTask, whose callback is told on the main thread.
package co.tophe.async;

import android.os.Handler;
import android.os.Looper;

import co.tophe.HttpEngine;
import co.tophe.TypedHttpRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class AsyncTask<T> extends FutureTask<T> {
    private static final Executor EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "tophe-async");
        thread.setDaemon(true);
        return thread;
    });

    private final AsyncCallback<T> callback;
    private String taskTag;

    public AsyncTask(Callable<T> callable, AsyncCallback<T> callback) {
        super(callable);
        this.callback = callback;
    }


    private static void runOnMainThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null || Looper.myLooper() == mainLooper)
            runnable.run();
        else
            new Handler(mainLooper).post(runnable);
    }

    @Override
    public void run() {
        if (callback != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onAsyncTaskStarted(AsyncTask.this);
                }
            });
        }
        super.run();
    }

    @Override
    protected void done() {
        if (callback == null)
            return;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    T result;
                    try {
                        result = get();
                    } catch (ExecutionException e) {
                        callback.onAsyncFailed(e.getCause());
                        return;
                    } catch (CancellationException | InterruptedException e) {
                        callback.onAsyncFailed(e);
                        return;
                    }
                    callback.onAsyncResult(result);
                } finally {
                    callback.onAsyncTaskFinished(AsyncTask.this);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "AsyncTask{" + (taskTag != null ? taskTag : "") + '}';
    }

    /** Builds an AsyncTask and starts it on a background thread. */
    public static class Builder<T> {
        private Callable<T> callable;
        private AsyncCallback<T> callback;
        private String taskTag;

        public Builder<T> setCallable(Callable<T> callable) {
            this.callable = callable;
            return this;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public <TT> Builder<TT> setHttpEngine(HttpEngine<TT, ?> engine) {
            Builder<TT> builder = (Builder) this;
            builder.callable = engine;
            return builder;
        }

        public <TT> Builder<TT> setTypedRequest(TypedHttpRequest<TT, ?> request) {
            return setHttpEngine(new HttpEngine.Builder<>().setTypedRequest(request).build());
        }

        public Builder<T> setTaskTag(String taskTag) {
            this.taskTag = taskTag;
            return this;
        }

        public Builder<T> setHttpAsyncCallback(AsyncCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public AsyncTask<T> build() {
            if (callable == null)
                throw new NullPointerException("nothing to run");
            AsyncTask<T> task = new AsyncTask<T>(callable, callback);
            task.taskTag = taskTag;
            return task;
        }

        public AsyncTask<T> execute() {
            AsyncTask<T> task = build();
            EXECUTOR.execute(task);
            return task;
        }
    }
}
