// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a transform step that needs only the data, not the request.
package co.tophe.parser;

import co.tophe.ImmutableHttpRequest;

import java.io.IOException;

public abstract class Transformer<INPUT, OUTPUT> implements XferTransform<INPUT, OUTPUT> {

    protected abstract OUTPUT transform(INPUT input) throws IOException, ParserException;

    @Override
    public final OUTPUT transformData(INPUT input, ImmutableHttpRequest request) throws IOException, ParserException {
        return transform(input);
    }
}
