// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// timeouts for one request.
package co.tophe;

public interface HttpConfig {
    int getReadTimeout(HttpRequestInfo request);

    int getConnectTimeout(HttpRequestInfo request);
}
