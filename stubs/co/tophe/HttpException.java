// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an HTTP request that failed, with the request and response it failed on.
package co.tophe;

import java.io.IOException;
import java.io.InterruptedIOException;

public class HttpException extends TopheException {

    private final HttpRequestInfo request;
    private final HttpResponse response;
    private final int errorCode;

    protected HttpException(AbstractBuilder<?> builder) {
        super(builder.errorMessage, builder.cause);
        this.request = builder.request;
        this.response = builder.response;
        this.errorCode = builder.errorCode;
    }

    /** For exceptions that carry no builder, e.g. {@link ServerException}. */
    HttpException(HttpRequestInfo request, HttpResponse response, String message, Throwable cause) {
        super(message, cause);
        this.request = request;
        this.response = response;
        this.errorCode = 0;
    }

    public HttpRequestInfo getHttpRequest() {
        return request;
    }

    public HttpResponse getHttpResponse() {
        return response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * A failure that may go away when the request is sent again later: a timeout, a broken
     * connection or a 5xx answer.
     */
    public boolean isTemporaryFailure() {
        if (getCause() instanceof InterruptedIOException)
            return true;
        if (getCause() instanceof IOException)
            return true;
        if (response != null) {
            try {
                return response.getResponseCode() >= 500;
            } catch (IOException | RuntimeException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('{');
        if (getMessage() != null)
            sb.append(getMessage()).append(' ');
        if (request != null)
            sb.append(request);
        sb.append('}');
        return sb.toString();
    }

    public static abstract class AbstractBuilder<E extends HttpException> {
        final HttpRequestInfo request;
        final HttpResponse response;
        Throwable cause;
        String errorMessage;
        int errorCode;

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

        public AbstractBuilder<E> setErrorCode(int errorCode) {
            this.errorCode = errorCode;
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
