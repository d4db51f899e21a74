// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a JSON body, from an org.json object or a Gson tree.
package co.tophe.body;

import co.tophe.HttpRequestInfo;
import co.tophe.UploadProgressListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HttpBodyJSON implements HttpBodyParameters {
    private final JSONObject jsonObject;
    private final JsonElement jsonElement;

    public HttpBodyJSON(JSONObject value) {
        this.jsonObject = value;
        this.jsonElement = null;
    }

    public HttpBodyJSON(JsonElement value) {
        this.jsonObject = null;
        this.jsonElement = value;
    }

    @Override
    public void add(String name, String value) {
        if (jsonElement instanceof JsonObject) {
            ((JsonObject) jsonElement).addProperty(name, value);
            return;
        }
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void add(String name, boolean value) {
        if (jsonElement instanceof JsonObject) {
            ((JsonObject) jsonElement).addProperty(name, value);
            return;
        }
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void add(String name, long value) {
        if (jsonElement instanceof JsonObject) {
            ((JsonObject) jsonElement).addProperty(name, value);
            return;
        }
        try {
            jsonObject.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void add(String name, int value) {
        add(name, (long) value);
    }

    private byte[] bytes() {
        String s = jsonElement != null ? jsonElement.toString() : String.valueOf(jsonObject);
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public long getContentLength() {
        return bytes().length;
    }

    @Override
    public void writeBodyTo(OutputStream output, HttpRequestInfo request, UploadProgressListener progressListener) throws IOException {
        output.write(bytes());
    }

    @Override
    public String toString() {
        return new String(bytes(), StandardCharsets.UTF_8);
    }
}
