// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the answer body as text.
package co.tophe.parser;

import co.tophe.BaseResponseHandler;
import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;

import java.io.IOException;

public class BodyToString implements XferTransform<HttpResponse, String> {
    public static final BodyToString INSTANCE = new BodyToString();
    public static final BaseResponseHandler<String> RESPONSE_HANDLER = new BaseResponseHandler<String>(INSTANCE);

    protected BodyToString() {
    }

    @Override
    public String transformData(HttpResponse response, ImmutableHttpRequest request) throws IOException, ParserException {
        return XferTransformInputStreamString.INSTANCE.transformData(response.getContentStream(), request);
    }
}
