// Stand-in for the json.optimizer runtime: writes field ids as JSON names and enum codes as
// numbers, over Gson's streaming JsonWriter.
package json.optimizer.runtime;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class OptimizedJsonWriter {

    public void writeFieldId(JsonWriter out, int fieldId) throws IOException {
        out.name(Integer.toString(fieldId));
    }

    public void writeCode(JsonWriter out, int code) throws IOException {
        out.value(code);
    }
}
