// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// parses the JSON body of an answer into the given type with Gson.
package co.tophe.gson;

import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;
import co.tophe.MediaType;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;
import co.tophe.parser.XferTransformInputStreamString;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BodyViaGson<T> implements XferTransform<HttpResponse, T> {
    private static final Gson DEFAULT_GSON = new Gson();

    private final Gson gson;
    private final Type type;
    private boolean debugData;

    public BodyViaGson(Type type) {
        this(DEFAULT_GSON, type);
    }

    public BodyViaGson(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    /** When set, the whole body is read as text first so a parse error can show it. */
    public void enableDebugData(boolean enable) {
        this.debugData = enable;
    }

    @Override
    public T transformData(HttpResponse response, ImmutableHttpRequest request) throws IOException, ParserException {
        InputStream stream = response.getContentStream();
        String text = null;
        Reader reader;
        if (debugData) {
            text = XferTransformInputStreamString.INSTANCE.transformData(stream, request);
            reader = new StringReader(text);
        } else {
            Charset charset = StandardCharsets.UTF_8;
            MediaType mediaType = MediaType.parse(response.getContentType());
            if (mediaType != null && mediaType.charset() != null) {
                try {
                    charset = Charset.forName(mediaType.charset());
                } catch (RuntimeException ignored) {
                }
            }
            reader = new InputStreamReader(stream, charset);
        }
        JsonReader jsonReader = new JsonReader(reader);
        try {
            return gson.fromJson(jsonReader, type);
        } catch (JsonParseException | IllegalStateException | ClassCastException e) {
            throw new ParserException("failed to parse " + type + " from " + request, e, text);
        } finally {
            jsonReader.close();
        }
    }

    @Override
    public String toString() {
        return "BodyViaGson{" + type + '}';
    }
}
