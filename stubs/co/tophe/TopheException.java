// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// base of every error the library throws, with the request it happened on.
package co.tophe;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

public class TopheException extends Exception {
    private final HttpRequestInfo request;
    private final HttpResponse response;

    protected TopheException(HttpRequestInfo request, HttpResponse response, String message, Throwable cause) {
        super(message);
        if (cause != null)
            initCause(cause); // else a subclass may give the cause, e.g. the answer of an error
        this.request = request;
        this.response = response;
    }

    public HttpRequestInfo getHttpRequest() {
        return request;
    }

    public HttpResponse getHttpResponse() {
        return response;
    }

    /** @return the headers of the answer, null when there was none */
    public Map<String, List<String>> getReceivedHeaders() {
        return response == null ? null : response.getHeaderFields();
    }

    /** @return the HTTP status of the answer, 0 when there was none */
    public int getStatusCode() {
        if (response == null)
            return 0;
        try {
            return response.getResponseCode();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * A failure that may go away when the request is sent again later: a timeout, a broken
     * connection or a 5xx answer.
     */
    public boolean isTemporaryFailure() {
        if (getCause() instanceof InterruptedIOException || getCause() instanceof IOException)
            return true;
        return getStatusCode() >= 500;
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
}
