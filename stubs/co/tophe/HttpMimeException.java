// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the answer came with an unexpected content type.
package co.tophe;

public class HttpMimeException extends HttpException {

    protected HttpMimeException(AbstractBuilder<?> builder) {
        super(builder);
    }

    public static class Builder extends AbstractBuilder<HttpMimeException> {
        public Builder(HttpRequestInfo request, HttpResponse response) {
            super(request, response);
        }

        @Override
        public HttpMimeException build() {
            return new HttpMimeException(this);
        }
    }
}
