// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an HttpResponse read from an HttpURLConnection.
package co.tophe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

final class HttpResponseUrlConnection implements HttpResponse {
    private final HttpURLConnection connection;

    HttpResponseUrlConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public InputStream getContentStream() throws IOException {
        InputStream stream;
        if (connection.getResponseCode() >= 400) {
            stream = connection.getErrorStream();
            if (stream == null)
                stream = new ByteArrayInputStream(new byte[0]);
        } else {
            stream = connection.getInputStream();
        }
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding()))
            stream = new GZIPInputStream(stream);
        return stream;
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public String toString() {
        String code;
        try {
            code = Integer.toString(connection.getResponseCode());
        } catch (IOException e) {
            code = "?";
        }
        return "HttpResponse{" + code + " " + connection.getURL() + "}";
    }
}
