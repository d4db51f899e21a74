// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// shows a request being sent by an HttpEngine to signpost, which signs it.
package co.tophe.signed.oauth1;

import co.tophe.HttpEngine;
import co.tophe.HttpRequestInfo;
import co.tophe.body.HttpBodyParameters;
import co.tophe.body.HttpBodyUrlEncoded;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class EngineRequestAdapter implements oauth.signpost.http.HttpRequest {
    private final HttpEngine<?, ?> engine;
    private final String method;
    private String url;
    private final Map<String, String> headers = new HashMap<String, String>();

    /** Signs what the engine sends. */
    EngineRequestAdapter(HttpEngine<?, ?> engine) {
        this.engine = engine;
        this.method = engine.getHttpRequest().getHttpMethod();
        this.url = engine.getHttpRequest().getUri().toString();
    }

    /** Signs a plain GET of the given URL, whose headers are kept here (OAuth Echo). */
    EngineRequestAdapter(String url) {
        this.engine = null;
        this.method = "GET";
        this.url = url;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getRequestUrl() {
        return url;
    }

    @Override
    public void setRequestUrl(String url) {
        this.url = url;
    }

    @Override
    public void setHeader(String name, String value) {
        if (engine != null)
            engine.setHeader(name, value);
        else
            headers.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        return engine != null ? engine.getHeader(name) : headers.get(name);
    }

    @Override
    public Map<String, String> getAllHeaders() {
        return headers;
    }

    @Override
    public InputStream getMessagePayload() throws IOException {
        if (engine == null)
            return null;
        HttpRequestInfo request = engine.getHttpRequest();
        HttpBodyParameters body = request.getBodyParameters();
        if (!(body instanceof HttpBodyUrlEncoded))
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeBodyTo(out, request, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public Object unwrap() {
        return engine;
    }
}
