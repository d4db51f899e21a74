// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the answer could not be parsed; the cause holds the data that failed.
package co.tophe;

import co.tophe.parser.ParserException;

public class HttpDataParserException extends HttpException {

    protected HttpDataParserException(AbstractBuilder<?> builder) {
        super(builder);
    }

    @Override
    public ParserException getCause() {
        Throwable cause = super.getCause();
        return cause instanceof ParserException ? (ParserException) cause : null;
    }

    public static class Builder extends AbstractBuilder<HttpDataParserException> {
        public Builder(HttpRequestInfo request, HttpResponse response, ParserException cause) {
            super(request, response);
            setCause(cause);
        }

        @Override
        public HttpDataParserException build() {
            return new HttpDataParserException(this);
        }
    }
}
