// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an AsyncCallback doing nothing, to override what is needed.
package co.tophe.async;

public abstract class BaseAsyncCallback<T> implements AsyncCallback<T> {
    @Override
    public void onAsyncTaskStarted(AsyncTask<T> task) {
    }

    @Override
    public void onAsyncResult(T result) {
    }

    @Override
    public void onAsyncFailed(Throwable throwable) {
    }

    @Override
    public void onAsyncTaskFinished(AsyncTask<T> task) {
    }
}
