// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the server did not answer in time.
package co.tophe;

public class HttpTimeoutException extends HttpException {

    protected HttpTimeoutException(AbstractBuilder<?> builder) {
        super(builder);
    }

    public static class Builder extends AbstractBuilder<HttpTimeoutException> {
        public Builder(HttpRequestInfo request, HttpResponse response) {
            super(request, response);
        }

        @Override
        public HttpTimeoutException build() {
            return new HttpTimeoutException(this);
        }
    }
}
