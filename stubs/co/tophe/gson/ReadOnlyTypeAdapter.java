// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a Gson TypeAdapter that only reads.
package co.tophe.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class ReadOnlyTypeAdapter<T> extends TypeAdapter<T> {
    @Override
    public void write(JsonWriter out, T value) throws IOException {
        throw new UnsupportedOperationException("read-only adapter " + getClass().getName());
    }
}
