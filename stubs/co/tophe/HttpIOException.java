// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the connection failed while sending or reading.
package co.tophe;

public class HttpIOException extends HttpException {

    protected HttpIOException(AbstractBuilder<?> builder) {
        super(builder);
    }

    public static class Builder extends AbstractBuilder<HttpIOException> {
        public Builder(HttpRequestInfo request, HttpResponse response) {
            super(request, response);
        }

        @Override
        public HttpIOException build() {
            return new HttpIOException(this);
        }
    }
}
