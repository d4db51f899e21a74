// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a request whose headers and config can still be set before it is sent.
package co.tophe;

public interface HttpRequest extends HttpRequestInfo {
    void setHeader(String name, String value);

    void setHttpConfig(HttpConfig config);
}
