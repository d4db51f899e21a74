// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an AsyncCallback where only the result has to be handled.
package co.tophe.async;

public abstract class BaseAsyncCallback<T> implements AsyncCallback<T> {
    @Override
    public void onAsyncTaskStarted(AsyncTask<T> task) {
    }

    @Override
    public void onAsyncFailed(Throwable throwable) {
    }

    @Override
    public void onAsyncTaskFinished(AsyncTask<T> task) {
    }
}
