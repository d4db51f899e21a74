// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a multipart/form-data body with text, file and stream parts.
package co.tophe.body;

import co.tophe.HttpRequestInfo;
import co.tophe.UploadProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HttpBodyMultiPart implements HttpBodyParameters {
    private static final String BOUNDARY = "t0Ph3Multip4rt";

    /** One part of the body; value is a String, a File or an InputStream. */
    public static class HttpParam {
        public final String name;
        public final Object value;
        public final String contentType;
        public final long length;

        HttpParam(String name, Object value, String contentType, long length) {
            this.name = name;
            this.value = value;
            this.contentType = contentType;
            this.length = length;
        }
    }

    public final List<HttpParam> mParams;

    public HttpBodyMultiPart() {
        this(4);
    }

    public HttpBodyMultiPart(int capacity) {
        mParams = new ArrayList<HttpParam>(capacity);
    }

    @Override
    public void add(String name, String value) {
        mParams.add(new HttpParam(name, value, null, -1));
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

    /** A text part with its own content type. */
    public void add(String name, String value, String contentType) {
        mParams.add(new HttpParam(name, value, contentType, -1));
    }

    public void addFile(String name, File file, String contentType) {
        mParams.add(new HttpParam(name, file, contentType, file.length()));
    }

    public void addStream(String name, InputStream stream, long length, String contentType) {
        mParams.add(new HttpParam(name, stream, contentType, length));
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public long getContentLength() {
        return -1;
    }

    @Override
    public void writeBodyTo(OutputStream output, HttpRequestInfo request, UploadProgressListener progressListener) throws IOException {
        for (HttpParam p : mParams) {
            if (p.value == null)
                continue;
            StringBuilder head = new StringBuilder();
            head.append("--").append(BOUNDARY).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(p.name).append('"');
            if (p.value instanceof File)
                head.append("; filename=\"").append(((File) p.value).getName()).append('"');
            else if (p.value instanceof InputStream)
                head.append("; filename=\"").append(p.name).append('"');
            head.append("\r\n");
            if (p.value instanceof String) {
                head.append("Content-Type: ").append(p.contentType != null ? p.contentType : "text/plain; charset=UTF-8").append("\r\n\r\n");
                output.write(head.toString().getBytes(StandardCharsets.UTF_8));
                output.write(((String) p.value).getBytes(StandardCharsets.UTF_8));
            } else {
                head.append("Content-Type: ").append(p.contentType != null ? p.contentType : "application/octet-stream").append("\r\n");
                head.append("Content-Transfer-Encoding: binary\r\n\r\n");
                output.write(head.toString().getBytes(StandardCharsets.UTF_8));
                InputStream in = p.value instanceof File ? new FileInputStream((File) p.value) : (InputStream) p.value;
                try {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        output.write(buf, 0, n);
                        done += n;
                        if (progressListener != null && p.length > 0)
                            progressListener.onParamUploadProgress(request, p.name, (int) (done * 100 / p.length));
                    }
                } finally {
                    in.close();
                }
            }
            output.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        output.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
