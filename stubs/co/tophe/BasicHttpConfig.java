// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// default timeouts, to be overridden per request.
package co.tophe;

public class BasicHttpConfig implements HttpConfig {
    public static final BasicHttpConfig INSTANCE = new BasicHttpConfig();

    @Override
    public int getReadTimeout(HttpRequestInfo request) {
        // A POST may carry an upload, give it more time.
        if ("POST".equals(request.getHttpMethod()))
            return 30 * 1000;
        return 10 * 1000;
    }

    @Override
    public int getConnectTimeout(HttpRequestInfo request) {
        return 10 * 1000;
    }
}
