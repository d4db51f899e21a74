// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a request: method, URI, headers, body, signer and timeouts, made by a builder; its
// subclasses add how the answer is parsed into T.
package co.tophe;

import android.net.Uri;

import co.tophe.body.HttpBodyParameters;
import co.tophe.signed.RequestSigner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RawHttpRequest<T, SE extends ServerException> implements TypedHttpRequest<T, SE> {
    private final Uri uri;
    private final String httpMethod;
    private final HttpBodyParameters bodyParams;
    private final RequestSigner signer;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpConfig httpConfig;

    protected RawHttpRequest(AbstractBuilder<?, ?, ?, ?> builder) {
        if (builder.uri == null)
            throw new IllegalArgumentException("a request needs a URI");
        this.uri = builder.uri;
        this.httpMethod = builder.httpMethod;
        this.bodyParams = builder.bodyParams;
        this.signer = builder.signer;
    }

    @Override
    public String getHttpMethod() {
        return httpMethod;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setHeader(String name, String value) {
        if (value == null)
            headers.remove(name);
        else
            headers.put(name, value);
    }

    @Override
    public Header[] getAllHeaders() {
        List<Header> result = new ArrayList<Header>(headers.size());
        for (Map.Entry<String, String> e : headers.entrySet())
            result.add(new Header(e.getKey(), e.getValue()));
        return result.toArray(new Header[0]);
    }

    @Override
    public HttpBodyParameters getBodyParameters() {
        return bodyParams;
    }

    @Override
    public RequestSigner getRequestSigner() {
        return signer;
    }

    /** Same as {@link #getRequestSigner()}. */
    public RequestSigner getSigner() {
        return signer;
    }

    @Override
    public HttpConfig getHttpConfig() {
        return httpConfig;
    }

    @Override
    public void setHttpConfig(HttpConfig config) {
        this.httpConfig = config;
    }

    /** Extra text for {@link #toString()}, e.g. to hide a key. */
    protected String getToStringExtra() {
        return httpMethod + ' ' + uri;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + getToStringExtra() + '}';
    }

    public static abstract class AbstractBuilder<T, SE extends ServerException, REQ extends RawHttpRequest<?, ?>, BUILDER extends AbstractBuilder<T, SE, REQ, BUILDER>> {
        private Uri uri;
        private String httpMethod = "GET";
        private HttpBodyParameters bodyParams;
        private RequestSigner signer;
        ResponseHandler<T, SE> responseHandler;

        @SuppressWarnings("unchecked")
        private BUILDER self() {
            return (BUILDER) this;
        }

        public BUILDER setUri(Uri uri) {
            this.uri = uri;
            return self();
        }

        public BUILDER setUri(Uri uri, HttpUriParameters params) {
            if (params != null && uri != null) {
                Uri.Builder builder = uri.buildUpon();
                params.addUriParameters(builder);
                uri = builder.build();
            }
            return setUri(uri);
        }

        public BUILDER setUrl(String url) {
            return setUri(url == null ? null : Uri.parse(url));
        }

        public BUILDER setUrl(String url, HttpUriParameters params) {
            return setUri(url == null ? null : Uri.parse(url), params);
        }

        public BUILDER setHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
            return self();
        }

        /** Sets the body; a request with a body is a POST unless another method was set. */
        public BUILDER setBody(HttpBodyParameters body) {
            this.bodyParams = body;
            if (body != null && "GET".equals(httpMethod))
                httpMethod = "POST";
            return self();
        }

        public BUILDER setSigner(RequestSigner signer) {
            this.signer = signer;
            return self();
        }

        public BUILDER setResponseHandler(ResponseHandler<T, SE> responseHandler) {
            this.responseHandler = responseHandler;
            return self();
        }

        protected abstract REQ build(BUILDER builder);

        public REQ build() {
            return build(self());
        }
    }
}
