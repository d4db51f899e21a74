// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a request that knows how its answer is parsed into T, or into SE on a server error.
package co.tophe;

public interface TypedHttpRequest<T, SE extends ServerException> extends HttpRequest {
    ResponseHandler<T, SE> getResponseHandler();
}
