// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an error answer of the server, parsed by the error parser of the request's ResponseHandler.
package co.tophe;

public class ServerException extends HttpException {

    private final Object serverError;

    public ServerException(ImmutableHttpRequest request, Object serverError) {
        super(request == null ? null : request.getHttpRequest(), request == null ? null : request.getHttpResponse(),
                serverError == null ? null : String.valueOf(serverError), null);
        this.serverError = serverError;
    }

    /** The parsed error body, of the type the error parser produces. */
    public Object getServerError() {
        return serverError;
    }
}
