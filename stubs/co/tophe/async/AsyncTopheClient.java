// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// sends a request on a background thread and tells the callback on the main thread.
package co.tophe.async;

import co.tophe.TypedHttpRequest;

public final class AsyncTopheClient {
    private AsyncTopheClient() {
    }

    public static <T> AsyncTask<T> postRequest(TypedHttpRequest<T, ?> request, AsyncCallback<T> callback) {
        return new AsyncTask.Builder<T>().setTypedRequest(request).setHttpAsyncCallback(callback).execute();
    }
}
