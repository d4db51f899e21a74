// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// turns an error body into a ServerException holding its JSON object, or its text.
package co.tophe.parser;

import co.tophe.ImmutableHttpRequest;
import co.tophe.MediaType;
import co.tophe.ServerException;

import java.io.IOException;
import java.io.InputStream;

public final class XferTransformInputStreamServerException implements XferTransform<InputStream, ServerException> {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

    public static final XferTransformInputStreamServerException INSTANCE = new XferTransformInputStreamServerException();

    private XferTransformInputStreamServerException() {
    }

    @Override
    public ServerException transformData(InputStream input, ImmutableHttpRequest request) throws IOException, ParserException {
        String body = XferTransformInputStreamString.INSTANCE.transformData(input, request);
        MediaType type = request.getHttpResponse() == null ? null : MediaType.parse(request.getHttpResponse().getContentType());
        if (MEDIA_TYPE_JSON.equalsType(type)) {
            try {
                return new ServerException(request, XferTransformStringJSONObject.INSTANCE.transformData(body, request));
            } catch (ParserException e) {
                // not JSON after all: keep the text
            }
        }
        return new ServerException(request, body);
    }
}
