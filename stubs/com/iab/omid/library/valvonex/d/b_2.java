/*
 * Stand-in for the OMID SDK's (partner build) JSON helper, which is not served by the registry:
 * the comparison of two JSON trees.
 */
package com.iab.omid.library.valvonex.d;

import org.json.JSONObject;

public class b_2 {

    /** True when both are null or hold the same JSON. */
    public static boolean b(JSONObject first, JSONObject second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.toString().equals(second.toString());
    }
}
