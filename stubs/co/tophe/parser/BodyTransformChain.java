// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// transform steps starting from the HTTP answer.
package co.tophe.parser;

import co.tophe.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class BodyTransformChain<T> extends XferTransformChain<HttpResponse, T> {

    /**
     * Starts a chain; T is the type the chain ends with, set by the last
     * {@link Builder#addDataTransform(XferTransform)} (or given by the caller).
     */
    public static <T> Builder<T> createBuilder(XferTransform<HttpResponse, ?> firstTransform) {
        return new Builder<T>(firstTransform);
    }

    /** The builder's output type is not checked against T. */
    public BodyTransformChain(Builder<?> builder) {
        super(builder.transforms);
    }

    public static class Builder<T> {
        final List<XferTransform<?, ?>> transforms;

        Builder(XferTransform<HttpResponse, ?> firstTransform) {
            transforms = new ArrayList<XferTransform<?, ?>>();
            transforms.add(firstTransform);
        }

        private Builder(List<XferTransform<?, ?>> transforms) {
            this.transforms = transforms;
        }

        public <N> Builder<N> addDataTransform(XferTransform<?, N> transform) {
            List<XferTransform<?, ?>> next = new ArrayList<XferTransform<?, ?>>(transforms);
            next.add(transform);
            return new Builder<N>(next);
        }

        public BodyTransformChain<T> build() {
            return new BodyTransformChain<T>(this);
        }
    }
}
