// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// told how much of a request body has been written.
package co.tophe;

public interface UploadProgressListener {
    void onParamUploadProgress(HttpRequestInfo request, String name, int percent);
}
