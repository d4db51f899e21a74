// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// told on the main thread when an AsyncTask starts, succeeds or fails, and finishes.
package co.tophe.async;

public interface AsyncCallback<T> {
    void onAsyncTaskStarted(AsyncTask<T> task);

    void onAsyncResult(T result);

    void onAsyncFailed(Throwable throwable);

    void onAsyncTaskFinished(AsyncTask<T> task);
}
