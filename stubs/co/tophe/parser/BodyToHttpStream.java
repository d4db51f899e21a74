// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// keeps the connection open and hands the body out as a stream (streaming API).
package co.tophe.parser;

import co.tophe.HttpResponse;
import co.tophe.HttpStream;
import co.tophe.ImmutableHttpRequest;

import java.io.IOException;

public final class BodyToHttpStream implements XferTransform<HttpResponse, HttpStream> {
    public static final BodyToHttpStream INSTANCE = new BodyToHttpStream();

    private BodyToHttpStream() {
    }

    @Override
    public HttpStream transformData(HttpResponse response, ImmutableHttpRequest request) throws IOException {
        return new HttpStream(response);
    }
}
