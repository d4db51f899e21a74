// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a request that carries the ResponseHandler parsing its answer.
package co.tophe;

public class BaseHttpRequest<T, SE extends ServerException> extends RawHttpRequest<T, SE> {
    private final ResponseHandler<T, SE> responseHandler;

    protected BaseHttpRequest(RawHttpRequest.AbstractBuilder<T, SE, ?, ?> builder) {
        super(builder);
        if (builder.responseHandler == null)
            throw new NullPointerException("a request needs a response handler");
        this.responseHandler = builder.responseHandler;
    }

    @Override
    public ResponseHandler<T, SE> getResponseHandler() {
        return responseHandler;
    }

    public static abstract class AbstractBuilder<T, SE extends ServerException, REQ extends BaseHttpRequest<T, SE>, BUILDER extends AbstractBuilder<T, SE, REQ, BUILDER>>
            extends RawHttpRequest.AbstractBuilder<T, SE, REQ, BUILDER> {
    }

    /**
     * Builder of a subclass of BaseHttpRequest: the subclass's builder extends it and builds REQ
     * in {@link #build(RawHttpRequest.AbstractBuilder)}.
     */
    public static abstract class ChildBuilder<T, SE extends ServerException, REQ extends BaseHttpRequest<T, SE>>
            extends AbstractBuilder<T, SE, REQ, ChildBuilder<T, SE, REQ>> {
    }

    public static class Builder<T, SE extends ServerException> extends AbstractBuilder<T, SE, BaseHttpRequest<T, SE>, Builder<T, SE>> {
        @Override
        protected BaseHttpRequest<T, SE> build(Builder<T, SE> builder) {
            return new BaseHttpRequest<T, SE>(builder);
        }
    }
}
