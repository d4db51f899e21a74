// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// makes plain AsyncTask objects.
package co.tophe.async;

import java.util.concurrent.Callable;

public class BaseAsyncTaskFactory<T> implements AsyncTaskFactory<T> {
    @SuppressWarnings("rawtypes")
    public static final BaseAsyncTaskFactory INSTANCE = new BaseAsyncTaskFactory();

    @Override
    public AsyncTask<T> createAsyncTask(Callable<T> callable, AsyncCallback<T> callback) {
        return new AsyncTask<T>(callable, callback);
    }
}
