// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the answer body as an org.json object.
package co.tophe.parser;

import co.tophe.BaseResponseHandler;
import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;

import org.json.JSONObject;

import java.io.IOException;

public class BodyToJSONObject implements XferTransform<HttpResponse, JSONObject> {
    public static final BodyToJSONObject INSTANCE = new BodyToJSONObject();
    public static final BaseResponseHandler<JSONObject> RESPONSE_HANDLER = new BaseResponseHandler<JSONObject>(INSTANCE);

    protected BodyToJSONObject() {
    }

    @Override
    public JSONObject transformData(HttpResponse response, ImmutableHttpRequest request) throws IOException, ParserException {
        String body = BodyToString.INSTANCE.transformData(response, request);
        return XferTransformStringJSONObject.INSTANCE.transformData(body, request);
    }
}
