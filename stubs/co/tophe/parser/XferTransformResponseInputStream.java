// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the body stream of the answer.
package co.tophe.parser;

import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;

import java.io.IOException;
import java.io.InputStream;

public final class XferTransformResponseInputStream implements XferTransform<HttpResponse, InputStream> {
    public static final XferTransformResponseInputStream INSTANCE = new XferTransformResponseInputStream();

    private XferTransformResponseInputStream() {
    }

    @Override
    public InputStream transformData(HttpResponse response, ImmutableHttpRequest request) throws IOException {
        return response.getContentStream();
    }
}
