// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// parses text as an org.json object.
package co.tophe.parser;

import co.tophe.ImmutableHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class XferTransformStringJSONObject implements XferTransform<String, JSONObject> {
    public static final XferTransformStringJSONObject INSTANCE = new XferTransformStringJSONObject();

    private XferTransformStringJSONObject() {
    }

    @Override
    public JSONObject transformData(String input, ImmutableHttpRequest request) throws ParserException {
        try {
            return new JSONObject(input);
        } catch (JSONException e) {
            throw new ParserException("invalid JSON object", e, input);
        }
    }
}
