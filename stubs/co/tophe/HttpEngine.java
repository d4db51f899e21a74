// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// sends one TypedHttpRequest over HttpURLConnection (cookies, signature, body) and parses the
// answer with the request's ResponseHandler.
package co.tophe;

import android.net.TrafficStats;

import co.tophe.body.HttpBodyParameters;
import co.tophe.parser.ParserException;
import co.tophe.signed.RequestSigner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class HttpEngine<T, SE extends ServerException> implements Callable<T>, ImmutableHttpRequest {
    private final TypedHttpRequest<T, SE> request;
    private final ResponseHandler<T, SE> responseHandler;
    private final int threadStatsTag;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpResponse httpResponse;

    HttpEngine(TypedHttpRequest<T, SE> request, int threadStatsTag) {
        if (request == null)
            throw new NullPointerException("missing a request");
        this.request = request;
        this.responseHandler = request.getResponseHandler();
        this.threadStatsTag = threadStatsTag;
        for (Header header : request.getAllHeaders())
            headers.put(header.getName(), header.getValue());
    }

    /**
     * Builds the engine of a request; its server errors are seen as plain ServerException (they
     * keep their own class when thrown).
     */
    public static class Builder<T> {
        private TypedHttpRequest<T, ?> request;
        private int threadStatsTag;

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public <TT> Builder<TT> setTypedRequest(TypedHttpRequest<TT, ?> request) {
            Builder<TT> builder = (Builder) this;
            builder.request = request;
            return builder;
        }

        public Builder<T> setThreadStatsTag(int threadStatsTag) {
            this.threadStatsTag = threadStatsTag;
            return this;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public HttpEngine<T, ServerException> build() {
            return new HttpEngine(request, threadStatsTag);
        }
    }

    @Override
    public TypedHttpRequest<T, SE> getHttpRequest() {
        return request;
    }

    @Override
    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /** Sets a header for this sending only (signature, cookies...). */
    public void setHeader(String name, String value) {
        for (String key : headers.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                headers.remove(key);
                break;
            }
        }
        if (value != null)
            headers.put(name, value);
    }

    public String getHeader(String name) {
        for (Map.Entry<String, String> e : headers.entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                return e.getValue();
        return null;
    }

    @Override
    public T call() throws SE, HttpException {
        if (threadStatsTag != 0)
            TrafficStats.setThreadStatsTag(threadStatsTag);
        HttpURLConnection connection = null;
        boolean keepOpen = false;
        try {
            connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            HttpConfig config = request.getHttpConfig() != null ? request.getHttpConfig() : BasicHttpConfig.INSTANCE;
            connection.setConnectTimeout(config.getConnectTimeout(request));
            connection.setReadTimeout(config.getReadTimeout(request));
            Boolean follow = responseHandler.followsRedirect();
            connection.setInstanceFollowRedirects(follow == null || follow);
            connection.setRequestMethod(request.getHttpMethod());

            HttpBodyParameters body = request.getBodyParameters();
            if (body != null && getHeader("Content-Type") == null)
                setHeader("Content-Type", body.getContentType());

            CookieManager cookieManager = TopheClient.cookieManager;
            if (cookieManager != null)
                cookieManager.setHttpEngineCookies(this);
            RequestSigner signer = request.getRequestSigner();
            if (signer != null)
                signer.sign(this);

            for (Map.Entry<String, String> e : headers.entrySet())
                connection.setRequestProperty(e.getKey(), e.getValue());

            if (body != null) {
                connection.setDoOutput(true);
                long length = body.getContentLength();
                if (length >= 0)
                    connection.setFixedLengthStreamingMode(length);
                else
                    connection.setChunkedStreamingMode(0);
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeBodyTo(out, request, null);
                } finally {
                    out.close();
                }
            }

            httpResponse = new HttpResponseUrlConnection(connection);
            int code = httpResponse.getResponseCode();
            if (cookieManager != null)
                cookieManager.onCookiesReceived(this);
            responseHandler.onHttpResponse(request, httpResponse);

            if (code < 400) {
                MediaType expected = MediaType.parse(getHeader("Accept"));
                MediaType received = MediaType.parse(httpResponse.getContentType());
                if (expected != null && received != null && "json".equals(expected.subtype()) && "html".equals(received.subtype()))
                    throw new HttpMimeException.Builder(request, httpResponse)
                            .setErrorMessage("expected " + expected + " but got " + received).build();
                T result = responseHandler.contentParser.transformData(httpResponse, this);
                keepOpen = result instanceof HttpStream || result instanceof InputStream || result instanceof HttpResponse;
                return result;
            }

            SE serverError = null;
            if (responseHandler.errorParser != null) {
                try {
                    serverError = responseHandler.errorParser.transformData(httpResponse, this);
                } catch (ParserException e) {
                    throw new HttpException.Builder(request, httpResponse).setCause(e)
                            .setErrorMessage("HTTP " + code + " with an unreadable error").build();
                }
            }
            if (serverError != null)
                throw serverError;
            throw new HttpException.Builder(request, httpResponse).setErrorMessage("HTTP " + code + " " + httpResponse.getResponseMessage())
                    .build();
        } catch (SocketTimeoutException e) {
            throw new HttpTimeoutException.Builder(request, httpResponse).setCause(e).build();
        } catch (UnknownHostException | ConnectException e) {
            throw new TopheNetworkException.Builder(request, httpResponse).setCause(e).build();
        } catch (IOException e) {
            throw new HttpIOException.Builder(request, httpResponse).setCause(e).build();
        } catch (ParserException e) {
            throw new HttpDataParserException.Builder(request, httpResponse, e).build();
        } finally {
            if (connection != null && !keepOpen)
                connection.disconnect();
            if (threadStatsTag != 0)
                TrafficStats.clearThreadStatsTag();
        }
    }

    @Override
    public String toString() {
        return "HttpEngine{" + request + '}';
    }
}
