// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an unsigned GET whose errors are plain ServerException.
package co.tophe;

import co.tophe.parser.XferTransform;

public class HttpRequestGet<T> extends BaseHttpRequest<T, ServerException> {

    public HttpRequestGet(String url, XferTransform<HttpResponse, T> parser) {
        this(url, null, parser);
    }

    public HttpRequestGet(String url, HttpUriParameters params, XferTransform<HttpResponse, T> parser) {
        this(new Builder<T>().setUrl(url, params).setResponseHandler(new BaseResponseHandler<T>(parser)));
    }

    protected HttpRequestGet(Builder<T> builder) {
        super(builder);
    }

    public static class Builder<T> extends AbstractBuilder<T, ServerException, HttpRequestGet<T>, Builder<T>> {
        @Override
        protected HttpRequestGet<T> build(Builder<T> builder) {
            return new HttpRequestGet<T>(builder);
        }
    }
}
