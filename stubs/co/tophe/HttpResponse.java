// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the answer of the server: status, headers and body stream.
package co.tophe;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface HttpResponse {
    int getResponseCode() throws IOException;

    String getResponseMessage() throws IOException;

    String getContentType();

    String getHeaderField(String name);

    Map<String, List<String>> getHeaderFields();

    InputStream getContentStream() throws IOException;

    void disconnect();
}
