// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// makes the AsyncTask that runs a Callable.
package co.tophe.async;

import java.util.concurrent.Callable;

public interface AsyncTaskFactory<T> {
    AsyncTask<T> createAsyncTask(Callable<T> callable, AsyncCallback<T> callback);
}
