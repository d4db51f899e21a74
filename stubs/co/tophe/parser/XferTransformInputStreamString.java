// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// reads a body stream as text, in the charset of the answer (UTF-8 by default).
package co.tophe.parser;

import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;
import co.tophe.MediaType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class XferTransformInputStreamString implements XferTransform<InputStream, String> {
    public static final XferTransformInputStreamString INSTANCE = new XferTransformInputStreamString();

    private XferTransformInputStreamString() {
    }

    @Override
    public String transformData(InputStream input, ImmutableHttpRequest request) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        HttpResponse response = request == null ? null : request.getHttpResponse();
        if (response != null) {
            MediaType type = MediaType.parse(response.getContentType());
            if (type != null && type.charset() != null) {
                try {
                    charset = Charset.forName(type.charset());
                } catch (RuntimeException ignored) {
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = input.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            input.close();
        }
        return new String(out.toByteArray(), charset);
    }
}
