// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an HTTP request that failed, with the request and response it failed on.
package co.tophe;

public class HttpException extends TopheException {

    protected HttpException(AbstractBuilder<?> builder) {
        super(builder.request, builder.response, builder.errorMessage, builder.cause);
    }

    /** For exceptions that carry no builder, e.g. {@link ServerException}. */
    HttpException(HttpRequestInfo request, HttpResponse response, String message, Throwable cause) {
        super(request, response, message, cause);
    }

    public static abstract class AbstractBuilder<E extends HttpException> {
        final HttpRequestInfo request;
        final HttpResponse response;
        Throwable cause;
        String errorMessage;

        protected AbstractBuilder(HttpRequestInfo request, HttpResponse response) {
            this.request = request;
            this.response = response;
        }

        public AbstractBuilder<E> setCause(Throwable cause) {
            this.cause = cause;
            if (errorMessage == null && cause != null)
                errorMessage = cause.getMessage();
            return this;
        }

        public AbstractBuilder<E> setErrorMessage(String message) {
            this.errorMessage = message;
            return this;
        }

        public abstract E build();
    }

    public static class Builder extends AbstractBuilder<HttpException> {
        public Builder(HttpRequestInfo request, HttpResponse response) {
            super(request, response);
        }

        @Override
        public HttpException build() {
            return new HttpException(this);
        }
    }
}
