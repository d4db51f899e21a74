/*
 * Sends one HTTP GET or POST and makes the response body the task's string result. The constructor
 * copies the caller's parameters into either the query map or the POST body map. doWork builds the
 * final URL, opens the connection, writes any body and checks for status 200. It then reads the
 * body line by line. Failures become TaskExceptions with a Reason. The connection field is shared
 * with doDestroy, which disconnects it if it is still set.
 */
package com.valvonex.sdk.task;

import android.net.Uri;
import android.text.TextUtils;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class HttpTask extends Task<String> {
    public enum HttpMethod {
        GET, POST
    }
    
    private static final String TAG = "HttpTask";

    private String url = null;
    private Map<String, Object> queryParams = new HashMap<>();
    private HttpMethod method;
    private HttpURLConnection connection = null;

    // Used only for POST
    private Map<String, Object> postParams = new HashMap<>();

    public HttpTask(String url, HttpMethod method, Map<String, Object> params) {
        super(TAG);
        // The task timeout is the SDK connect timeout plus 500 ms. doWork reuses it for both the
        // connect and read timeouts, so a connect timeout of 10000 gives 10500 for each.
        withTimeout(com.valvonex.sdk.util.SdkConfig.getConnectTimeout() + 500);
        this.url = url;
        this.method = method;
        // Caller params are copied, so later changes to the caller's map do not affect the
        // request. They are sent as POST body for POST and in the query string for GET.
        if (params != null) {
            if (method == HttpMethod.POST) postParams.putAll(params);
            else queryParams.putAll(params);
        }
    }

    @Override protected final void doWork() throws TaskException {
        URL realUrl;
        OutputStream out = null;
        BufferedReader in = null;
        if (TextUtils.isEmpty(url)) {
            throw new TaskException(Reason.INTERNAL_SDK, "URL is empty");
        }
        // Build URL with query params
        String queryStringForm = "";
        // Spaces are turned into %20 before parsing, so a path like "a b" is kept as "a%20b".
        // appendQueryParameter then encodes each key and value itself.
        Uri.Builder b = Uri.parse(this.url.replaceAll(" ","%20")).buildUpon();
        for (String key : queryParams.keySet()) {
            // A null value is not dropped; it is sent as the literal text "null".
            if (queryParams.get(key) != null) {
                b.appendQueryParameter(key, queryParams.get(key).toString());
            } else {
                b.appendQueryParameter(key, "null");
            }
        }
        queryStringForm = b.build().toString();
        Logger2.debug(TAG, "Uri is " + queryStringForm);

        try {
            // Execute the fetch
            realUrl = new URL(queryStringForm);
            connection = (HttpURLConnection) realUrl.openConnection();
            // Use the task timeout for both the connect and read timeouts.
            connection.setConnectTimeout((int) getTimeout());
            connection.setReadTimeout((int) getTimeout());
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
                // Output is enabled only for POST, since only POST writes a request body.
                connection.setDoOutput(method == HttpMethod.POST);
            connection.setRequestMethod(method.name());
            // The form-urlencoded content type is sent for GET as well, and it matches the body
            // format produced by buildQuery.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json; charset=utf-8");
            if (method == HttpMethod.POST) {
                String postData = buildQuery(postParams);
                Logger2.debug(TAG, "Post data is " + postData);
                out = connection.getOutputStream();
                    out.write(postData.getBytes("UTF-8"));
                out.close();
            }
            int responseCode = connection.getResponseCode();
            // Any status other than exactly 200 fails with UNABLE_TO_CONNECT_TO_SERVER. This
            // includes other 2xx codes such as 204.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new TaskException(Reason.UNABLE_TO_CONNECT_TO_SERVER, "HTTP GET returned with response code " + responseCode);
            }

            // Build response string
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            // readLine strips line endings and each line gets "\n" back. So "a\r\nb" becomes
            // "a\nb\n", and a non-empty body always ends with a newline.
            while ((line = in.readLine()) != null) {
                body.append(line).append("\n");
            }
            Logger2.debug(TAG, "Response body: " + body.toString());

            // Set return value
            setResult(TaskResult.success(body.toString()));
        } catch (MalformedURLException e) {
            throw new TaskException(Reason.INTERNAL_SDK, "Malformed URL: " + e.toString());
        } catch (IOException e) {
            throw new TaskException(Reason.UNABLE_TO_CONNECT_TO_SERVER, "IO exception: " + e.toString());
        } catch (Exception e) {
            // The TaskException thrown for a bad status is rethrown as is, so it keeps its own
            // reason instead of becoming UNKNOWN.
            if (e instanceof TaskException) throw e;
            throw new TaskException(Reason.UNKNOWN, "Exception sending HTTP GET: " + e.toString());
        } finally {
            // This cleanup runs on success and on every failure path, so streams are closed and
            // the connection is released either way.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keys are appended raw and values are URL-encoded as UTF-8. For example, {a: "x y", b: null}
     * gives "a=x+y&b=null", with pair order following HashMap iteration. If encoding fails, that
     * key is left out entirely.
     */
    private static String buildQuery(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (params.get(key) != null) {
                try {
                    String encodedValue = URLEncoder.encode(params.get(key).toString(), "UTF-8");
                    sb.append(key).append("=").append(encodedValue).append("&");
                } catch (UnsupportedEncodingException e) {
                    Logger2.error(TAG, "Error encoding HTTP param for " + key);
                }
            } else {
                sb.append(key).append("=null").append("&");
            }
        }
        // Remove final ampersand
        if (sb.length() > 0 && sb.charAt(sb.length()-1) == '&') {
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * Disconnects any connection still held, and clears the field so a later destroy does not
     * disconnect it again.
     */
    @Override protected final void doDestroy() {
        super.doDestroy();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
