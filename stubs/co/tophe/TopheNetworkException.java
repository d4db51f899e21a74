// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the server could not be reached (no network, unknown host, refused connection).
package co.tophe;

public class TopheNetworkException extends HttpIOException {

    protected TopheNetworkException(AbstractBuilder<?> builder) {
        super(builder);
    }

    public static class Builder extends AbstractBuilder<TopheNetworkException> {
        public Builder(HttpRequestInfo request, HttpResponse response) {
            super(request, response);
        }

        @Override
        public TopheNetworkException build() {
            return new TopheNetworkException(this);
        }
    }
}
