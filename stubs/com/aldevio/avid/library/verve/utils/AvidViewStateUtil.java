/*
 * Stand-in for the AVID viewability library's (partner build) view state helpers, which the registry does not
 * serve: only the members AvidLoader and AvidTreeWalker call, kept plain.
 */
package com.aldevio.avid.library.verve.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvidViewStateUtil {

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** Adds the session id to the state's list of ad session ids. */
    public static void addAvidId(JSONObject state, String avidAdSessionId) {
        try {
            JSONArray ids = state.optJSONArray("adSessionIds");
            if (ids == null) {
                ids = new JSONArray();
                state.put("adSessionIds", ids);
            }
            ids.put(avidAdSessionId);
        } catch (JSONException e) {
            AvidLogs.e("AvidViewStateUtil.addAvidId(): " + e.getMessage());
        }
    }

    /** The tree as sent to the sessions, with the walk's time stamp. */
    public static JSONObject getTreeJSONObject(JSONObject root) {
        JSONObject tree = new JSONObject();
        try {
            tree.put("timestamp", getCurrentTime());
            tree.put("rootView", root);
        } catch (JSONException e) {
            AvidLogs.e("AvidViewStateUtil.getTreeJSONObject(): " + e.getMessage());
        }
        return tree;
    }
}
