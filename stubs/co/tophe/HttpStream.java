// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an answer whose body is read as it comes (streaming API); the connection stays open until
// disconnect().
package co.tophe;

import java.io.IOException;
import java.io.InputStream;

public class HttpStream {
    private final HttpResponse response;
    private final InputStream inputStream;

    public HttpStream(HttpResponse response) throws IOException {
        this.response = response;
        this.inputStream = response.getContentStream();
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void disconnect() {
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        response.disconnect();
    }
}
