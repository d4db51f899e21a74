/*
 * Requests that accept extra headers and report the response status and headers.
 */
package com.quavelin.tophe_volley.volley.request;

import java.util.Map;

public interface VolleyRequest {
    int getResponseCode();
    void addHeaders(Map<String, String> headers);
    Map<String, String> getResponseHeaders();
}
