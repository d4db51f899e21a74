// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// one step that turns the data of an answer into another type.
package co.tophe.parser;

import co.tophe.ImmutableHttpRequest;

import java.io.IOException;

public interface XferTransform<INPUT, OUTPUT> {
    OUTPUT transformData(INPUT input, ImmutableHttpRequest request) throws IOException, ParserException;
}
