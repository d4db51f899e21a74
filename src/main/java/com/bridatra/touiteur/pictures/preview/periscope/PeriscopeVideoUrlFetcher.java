package com.bridatra.touiteur.pictures.preview.periscope;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.preview.BaseFetcher;
import com.bridatra.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a Periscope API JSON reply into a map: broadcast.image_url as the image, hls_url or else
 * replay_url as the video, and the "cookies" array as a name-to-value map. It serves both the
 * access and the broadcast replies, so each of these keys is optional.
 */
public class PeriscopeVideoUrlFetcher {

    public HashMap<String, Object> fetch(String accessPublic) throws JSONException {
        HashMap<String, Object> retVal = null;

        if (accessPublic != null) {
            try {
                JSONObject root = new JSONObject(accessPublic);
                if (root != null) {
                    // optJSONObject returns null when "broadcast" is absent; the image is then
                    // skipped and the video and cookies are still read.
                    JSONObject broadcast = root.optJSONObject("broadcast");
                    String image = null;
                    if (broadcast != null) {
                        // Read from the nested "broadcast" object, not from the root.
                        image = JsonUtils.jsonGet("image_url", broadcast);
                        if (image != null) {
                            retVal = new HashMap<>();
                            retVal.put(BaseFetcher.KEY_IMAGE, image);
                        }
                    }

                    // hls_url is preferred; replay_url is read only when hls_url is missing. For
                    // example, a reply with both yields the hls_url.
                    String director = JsonUtils.jsonGet("hls_url", root);
                    if (director != null) {
                        retVal = new HashMap<>();
                        retVal.put(BaseFetcher.KEY_VIDEO, director);
                    } else {
                        String replay = JsonUtils.jsonGet("replay_url", root);
                        if (replay != null) {
                            retVal = new HashMap<>();
                            retVal.put(BaseFetcher.KEY_VIDEO, replay);
                        }
                    }

                    // The has() check keeps getJSONArray from throwing when the key is missing.
                    if(root.has("cookies")) {
                        JSONArray cookiesJsonArray = root.getJSONArray("cookies");
                        if (cookiesJsonArray != null) {
                            Map<String, Object> jsonCookies = parseCookies(cookiesJsonArray);
                            retVal.putAll(jsonCookies);
                        }
                    }
                }
            } catch (Exception e) {
                // Every JSON error is caught and logged here, so the declared JSONException never
                // leaves fetch. The map built so far, or null, is returned.
                TouiteurLog.e(PeriscopeVideoUrlFetcher.class, e.getMessage(), e);
            }
        }

        return retVal;
    }

    /**
     * Turns objects shaped like {"Name":..., "Value":...} into one map. For example,
     * [{"Name":"a","Value":"1"}] gives {"a":"1"}. If a name repeats, the last value wins.
     */
    private Map<String, Object> parseCookies(JSONArray cookiesJsonArray) throws JSONException {
        Map<String, Object> retVal = new HashMap<>();

        int cookiesCount = cookiesJsonArray.length();
        Map<String, Object> cookies = new HashMap<>();
        for (int i = 0; i < cookiesCount; i++) {
            // A non-object element makes this cast throw, and fetch's catch handles it.
            JSONObject jsonCookie = (JSONObject) cookiesJsonArray.get(i);
            if (jsonCookie != null) {
                cookies.put(JsonUtils.jsonGet("Name", jsonCookie), JsonUtils.jsonGet("Value", jsonCookie));
            }
        }
        if(cookies!=null) {
            retVal.put(BaseFetcher.KEY_COOKIES, cookies);
            // The same map instance is stored under both "cookies" and "Digest", so a change
            // through one key shows through the other.
            retVal.put("Digest", cookies);

        }

        return retVal;
    }
}
