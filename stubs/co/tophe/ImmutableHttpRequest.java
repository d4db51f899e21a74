// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a request being (or having been) sent, with the response it got.
package co.tophe;

public interface ImmutableHttpRequest {
    HttpRequest getHttpRequest();

    HttpResponse getHttpResponse();
}
