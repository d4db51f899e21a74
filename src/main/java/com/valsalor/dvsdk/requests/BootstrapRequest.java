/*
 * Fetches the bootstrap configuration for an API key as a Volley GET request and reports the
 * outcome to an optional callback. getRequest builds the URL with the injected RequestUrlBuilder
 * and returns a request that the caller must add to a Volley queue. Parsing stores the result in
 * the inherited bootstrapData field before it is delivered. Unlike the other request types, it
 * produces no RequestData, since prepareRequestData returns null.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.BootstrapRequestCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapRequest extends BaseRequest {

    private final String apiKey;
    final BootstrapRequestCallback bootstrapRequestCallback;

    public BootstrapRequest(Context context, Integer id, String apiKey, LogsDispatcher logsDispatcher, BootstrapRequestCallback bootstrapRequestCallback, RequestUrlBuilder requestUrlBuilder){
        super(context);
        this.requestUrlBuilder = requestUrlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.bootstrapRequestCallback = bootstrapRequestCallback;
        this.apiKey = apiKey;
        this.requestId = id;
    }

    /**
     * Each call builds a new Volley request. A parse failure reaches the error listener through
     * Response.error, so both HTTP and JSON errors log an error and pass the error message to the
     * callback.
     */
    public Request getRequest() {
        String requestUrl = requestUrlBuilder.buildBootstrapUrl(apiKey);
        Request request = new Request<BootstrapData>(
                Request.Method.GET, requestUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("BOOTSTRAP FAILED", LogLevel.ERROR);
                if (bootstrapRequestCallback!=null)
                    bootstrapRequestCallback.bootstrapRequestFailed(error.getMessage());
            }
        }) {


            @Override
            protected Response<BootstrapData> parseNetworkResponse(NetworkResponse response) {
                // Decodes the body with the platform default charset, which is UTF-8 on Android.
                // The parsed object is kept on this outer request as well as passed on for
                // delivery.
                String jsonString = new String(response.data);
                try {
                    setBootstrapData(new BootstrapData(new JSONObject(jsonString)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return Response.error(new VolleyError(e.getMessage()));
                }
                return Response.success(bootstrapData, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(BootstrapData response) {
                // Success is logged only when a callback exists, whereas failures are logged
                // either way.
                if (bootstrapRequestCallback!=null){
                    logsDispatcher.dispatchMessage("BOOTSTRAP SUCCEEDED", LogLevel.INFO);
                    bootstrapRequestCallback.bootstrapRequestFinished(response);
                }
            }
        };
        return request;
    }

    @Override
    public RequestData prepareRequestData() {
        return null;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BootstrapRequest;
    }
}
