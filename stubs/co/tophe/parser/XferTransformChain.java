// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// transform steps run one after the other.
package co.tophe.parser;

import co.tophe.ImmutableHttpRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XferTransformChain<INPUT, OUTPUT> implements XferTransform<INPUT, OUTPUT> {
    final List<XferTransform<?, ?>> transforms;

    XferTransformChain(List<XferTransform<?, ?>> transforms) {
        this.transforms = Collections.unmodifiableList(new ArrayList<XferTransform<?, ?>>(transforms));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public OUTPUT transformData(INPUT input, ImmutableHttpRequest request) throws IOException, ParserException {
        Object data = input;
        for (XferTransform transform : transforms)
            data = transform.transformData(data, request);
        return (OUTPUT) data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + transforms;
    }
}
