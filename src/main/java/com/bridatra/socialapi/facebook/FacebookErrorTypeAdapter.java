/*
 * Turns a Graph API error body into a FacebookRequestError using Gson's streaming reader, through
 * a single shared instance. It accepts either a bare error object or one wrapped under an "error"
 * key, and takes message, type and code from several alternative key names. It returns null when
 * it finds neither a code nor a non-empty message.
 */
package com.bridatra.socialapi.facebook;

import android.text.TextUtils;

import co.tophe.gson.ReadOnlyTypeAdapter;

import com.facebook.FacebookRequestError;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

public class FacebookErrorTypeAdapter extends ReadOnlyTypeAdapter<FacebookRequestError> {
    public static final FacebookErrorTypeAdapter INSTANCE = new FacebookErrorTypeAdapter();
    private FacebookErrorTypeAdapter() {}

	@Override public FacebookRequestError read(JsonReader in) throws IOException {
        String message = null;
        String type = "";
        Integer code = null;
		// A body that is not an object, such as an array, string or JSON null, is consumed and
		// yields no error.
		if (! in.peek().equals(JsonToken.BEGIN_OBJECT)) {
			in.skipValue();
			return null;
		} else {
			in.beginObject();
			while (in.hasNext()) {
                String name = in.nextName();
                if ("error".equals(name)) {
                    // the error details are wrapped in an "error" object
                    return read(in);
                }
                if ("message".equals(name) || "error_msg".equals(name)
                        || "error_reason".equals(name)) {
                    message = in.nextString();
                } else if ("type".equals(name)) {
                    type = in.nextString();
                }else if ("code".equals(name) || "error_code".equals(name)) {
                    code = in.nextInt();
                } else {
                    in.skipValue();
                }
            }
			in.endObject();
		}

        // With a code, an empty message becomes "request_failed". With only a message the code is
        // 0, so {"error_msg":"x"} gives (0, "", "x").
        if (code!=null) {
            if (TextUtils.isEmpty(message)) message = "request_failed";
            return new FacebookRequestError(code, type, message);
        }
        if (!TextUtils.isEmpty(message)) return new FacebookRequestError(0, type, message);
        return null;
	}
}
