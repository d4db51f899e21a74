// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// an application/x-www-form-urlencoded body.
package co.tophe.body;

import co.tophe.HttpRequestInfo;
import co.tophe.UploadProgressListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HttpBodyUrlEncoded implements HttpBodyParameters {
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final List<String[]> params;

    public HttpBodyUrlEncoded() {
        this(4);
    }

    public HttpBodyUrlEncoded(int capacity) {
        params = new ArrayList<String[]>(capacity);
    }

    @Override
    public void add(String name, String value) {
        params.add(new String[] { name, value });
    }

    @Override
    public void add(String name, boolean value) {
        add(name, String.valueOf(value));
    }

    @Override
    public void add(String name, long value) {
        add(name, Long.toString(value));
    }

    @Override
    public void add(String name, int value) {
        add(name, Integer.toString(value));
    }

    private byte[] encoded() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] p : params) {
                if (p[1] == null)
                    continue;
                if (sb.length() != 0)
                    sb.append('&');
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public long getContentLength() {
        return encoded().length;
    }

    @Override
    public void writeBodyTo(OutputStream output, HttpRequestInfo request, UploadProgressListener progressListener) throws IOException {
        output.write(encoded());
    }

    @Override
    public String toString() {
        return new String(encoded(), StandardCharsets.UTF_8);
    }
}
