// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// no network to send the request on.
package co.tophe;

public class TopheNetworkException extends HttpException {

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
