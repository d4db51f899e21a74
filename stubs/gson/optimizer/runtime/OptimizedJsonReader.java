// Stand-in for the gson.optimizer runtime: reads the numeric field ids and enum codes that
// OptimizedJsonWriter writes, over Gson's streaming JsonReader.
package gson.optimizer.runtime;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class OptimizedJsonReader {

    /**
     * Reads the next field name and returns it as a field id; a name that is no number gives -1,
     * which the generated code skips as unknown.
     */
    public int nextFieldId(JsonReader in) throws IOException {
        String name = in.nextName();
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads an enum code; a JSON null (or any non number value) is consumed and gives -1.
     */
    public int readCode(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
            try {
                return in.nextInt();
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        in.skipValue();
        return -1;
    }
}
