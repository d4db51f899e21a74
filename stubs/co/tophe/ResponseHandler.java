// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// how the answer of a request is parsed: contentParser for a success, errorParser for an
// error status.
package co.tophe;

import co.tophe.parser.XferTransform;

public class ResponseHandler<T, SE extends ServerException> {
    public final XferTransform<HttpResponse, T> contentParser;
    public final XferTransform<HttpResponse, SE> errorParser;

    public ResponseHandler(XferTransform<HttpResponse, T> contentParser, XferTransform<HttpResponse, SE> errorParser) {
        if (contentParser == null)
            throw new NullPointerException("missing a content parser");
        this.contentParser = contentParser;
        this.errorParser = errorParser;
    }

    /**
     * Called with the answer before it is parsed.
     */
    public void onHttpResponse(HttpRequest request, HttpResponse response) {
    }

    /**
     * @return whether redirects are followed, null for the default (followed)
     */
    public Boolean followsRedirect() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + contentParser + '}';
    }
}
