// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// parameters sent as the body of a request.
package co.tophe.body;

import co.tophe.HttpParameters;
import co.tophe.HttpRequestInfo;
import co.tophe.UploadProgressListener;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpBodyParameters extends HttpParameters {
    String getContentType();

    /** @return the body size in bytes, or -1 when not known in advance */
    long getContentLength();

    void writeBodyTo(OutputStream output, HttpRequestInfo request, UploadProgressListener progressListener) throws IOException;
}
