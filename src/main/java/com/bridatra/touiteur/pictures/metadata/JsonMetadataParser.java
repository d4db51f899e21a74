/*
 * Parses a JSON response into a string-keyed map. "image" comes from broadcast.image_url. "video"
 * comes from hls_url, or from replay_url when hls_url is absent. The cookie entries come from
 * parseCookies. A null body returns null. Any exception is logged and the map built up to that
 * point is returned.
 */
package com.bridatra.touiteur.pictures.metadata;

import com.bridatra.media.JsonUtils;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMetadataParser {

    /**
     * JSONException is declared but never escapes, because the catch below takes every Exception.
     */
    public static HashMap<String, Object> parse(String body) throws JSONException {
        HashMap<String, Object> result = null;
        if (body != null) {
            try {
                // Text that is not a JSON object throws here, before result is set, so the call
                // returns null.
                JSONObject jobj = new JSONObject(body);
                // optJSONObject returns null when "broadcast" is missing, so the image is skipped
                // and the video URL is still read.
                JSONObject bcast = jobj.optJSONObject("broadcast");
                if (bcast != null) {
                    String url = JsonUtils.getJsonString("image_url", bcast);
                    if (url != null) {
                        result = new HashMap<>();
                        result.put("image", url);
                    }
                }
                // hls_url wins over replay_url: when both are present, "video" holds the hls_url
                // value and replay_url is never read.
                String url = JsonUtils.getJsonString("hls_url", jobj);
                if (url != null) {
                    result = new HashMap<>();
                    result.put("video", url);
                } else {
                    url = JsonUtils.getJsonString("replay_url", jobj);
                    if (url != null) {
                        result = new HashMap<>();
                        result.put("video", url);
                    }
                }
                if (jobj.has("cookies")) {
                    JSONArray cookies = jobj.getJSONArray("cookies");
                    if (cookies != null) {
                        // parseCookies can throw on a bad element, and the catch in this method
                        // takes that exception.
                        result.putAll(JsonMetadataParser.parseCookies(cookies));
                    }
                }
            } catch (Exception e) {
                PlumeLog.logError(JsonMetadataParser.class, e.getMessage(), e);
            }
        }
        return result;
    }

    // The same name/value map is stored under both "cookies" and "Digest"
    private static Map<String, Object> parseCookies(JSONArray cookies) throws JSONException {
        Map<String, Object> result = new HashMap<>();

        int size =  cookies.length();
        Map<String, String> map = new HashMap<>();
        for (int n = 0; n < size; n++) {
            // An element that is not an object fails this cast, and the ClassCastException reaches
            // the catch in parse.
            JSONObject cookie = (JSONObject) cookies.get(n);
            if (cookie != null) {
                String key = JsonUtils.getJsonString("Name", cookie);
                String value = JsonUtils.getJsonString("Value", cookie);
                // When two cookies share a Name, the later one's Value replaces the earlier one's.
                map.put(key, value);
            }
        }
        // Both keys hold the same map instance, so a change made through "cookies" also shows
        // under "Digest".
        result.put("cookies", map);
        result.put("Digest", map);
        return result;
    }



}
