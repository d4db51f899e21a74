// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a ResponseHandler whose errors are plain ServerException holding the error body.
package co.tophe;

import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.XferTransform;
import co.tophe.parser.XferTransformInputStreamServerException;
import co.tophe.parser.XferTransformResponseInputStream;

public class BaseResponseHandler<T> extends ResponseHandler<T, ServerException> {
    private static final XferTransform<HttpResponse, ServerException> SERVER_ERROR_PARSER =
            BodyTransformChain.createBuilder(XferTransformResponseInputStream.INSTANCE)
                    .addDataTransform(XferTransformInputStreamServerException.INSTANCE)
                    .build();

    public BaseResponseHandler(XferTransform<HttpResponse, T> contentParser) {
        super(contentParser, SERVER_ERROR_PARSER);
    }
}
