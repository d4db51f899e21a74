// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// only the HTTP status code of the answer.
package co.tophe.parser;

import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;

import java.io.IOException;

public final class BodyToResultCode implements XferTransform<HttpResponse, Integer> {
    public static final BodyToResultCode INSTANCE = new BodyToResultCode();

    private BodyToResultCode() {
    }

    @Override
    public Integer transformData(HttpResponse response, ImmutableHttpRequest request) throws IOException {
        return response.getResponseCode();
    }
}
