// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a Gson TypeAdapter that only reads.
package co.tophe.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class ReadOnlyTypeAdapter<T> extends TypeAdapter<T> {
    private static final Gson GSON = new Gson();

    /** Reads the next value of the reader as an object of the given class, with plain Gson mapping. */
    protected <X> X fromJson(JsonReader in, Class<X> clazz) throws IOException {
        try {
            return GSON.fromJson(in, clazz);
        } catch (com.google.gson.JsonParseException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        throw new UnsupportedOperationException("read-only adapter " + getClass().getName());
    }
}
