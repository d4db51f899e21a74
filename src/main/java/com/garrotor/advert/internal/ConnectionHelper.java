/*
 * Creates configured HTTP and HTTPS connections for GET and POST requests. Every create method
 * goes through openConnection or openSecureConnection. These parse the URL, install a new
 * process-wide default CookieManager with the requested policy, open the connection, and apply the
 * timeout and User-Agent. The create method then sets the request method and the input or output
 * flag. ConnectionParams carries per-call settings, and getHeaderField reads a response header
 * without letting exceptions escape.
 */
package com.garrotor.advert.internal;

import android.os.Build;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class for connections manipulation.
 */
public class ConnectionHelper {

    /**
     * Defaults are a 30000 ms timeout and ACCEPT_ORIGINAL_SERVER. Callers change the public fields
     * before passing an instance in.
     */
    public static class ConnectionParams {
        public int timeout = defaultTimeout;
        public CookiePolicy cookiePolicy = CookiePolicy.ACCEPT_ORIGINAL_SERVER;
    }

    /**
     * Cookie policy to use
     */
    public enum CookiePolicy {
        ACCEPT_ALL, ACCEPT_NONE, ACCEPT_ORIGINAL_SERVER
    }

    /**
     * Maps the SDK's policy enum to the matching java.net policy. The default branch also yields
     * ACCEPT_ORIGINAL_SERVER, and a null argument throws NullPointerException from the switch.
     */
    private static java.net.CookiePolicy toCookiePolicy(CookiePolicy policyParam) {
        java.net.CookiePolicy result;
        switch (policyParam) {
            case ACCEPT_ALL:
                result = java.net.CookiePolicy.ACCEPT_ALL;
                break;
            case ACCEPT_NONE:
                result = java.net.CookiePolicy.ACCEPT_NONE;
                break;
            case ACCEPT_ORIGINAL_SERVER:
                result = java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER;
                break;
            default:
                result = java.net.CookiePolicy.ACCEPT_ORIGINAL_SERVER;
        }
        return result;
    }

    /**
     * Milliseconds, used for both the connect and the read timeout, so 30000 allows 30 seconds for
     * each.
     */
    private static final int defaultTimeout = 30000;

    private static HttpURLConnection openConnection(String nUrl, ConnectionParams params) throws IOException {
        URL url = new URL(nUrl);
        // On versions before API 8, keep-alive is turned off for the whole process through a
        // system property, not just for this connection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        installCookieManager(params);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        applyConnectionParams(con, params);
        return con;
    }

    private static HttpsURLConnection openSecureConnection(String nUrl, ConnectionParams params) throws IOException {
        URL url = new URL(nUrl);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        installCookieManager(params);
        // An http URL yields a connection that is not an HttpsURLConnection, so this cast throws
        // ClassCastException; the URL must use https.
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        applyConnectionParams(con, params);
        return con;
    }

    /**
     * Same as the two-argument overload with a fresh ConnectionParams, so the default timeout and
     * cookie policy apply.
     */
    public static HttpURLConnection createGetConnection(String url) throws IOException {
        HttpURLConnection con = openConnection(url, new ConnectionHelper.ConnectionParams());
        con.setRequestMethod("GET");
        // GET reads a response body, so input is enabled and output is left unset.
        con.setDoInput(true);
        return con;
    }

    public static HttpURLConnection createGetConnection(String url, ConnectionHelper.ConnectionParams params) throws IOException {
        HttpURLConnection con = openConnection(url, params);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        return con;
    }

    /**
     * Declared to return HttpURLConnection, although the object is the HttpsURLConnection from
     * openSecureConnection.
     */
    public static HttpURLConnection createSecureGet(String url, ConnectionHelper.ConnectionParams params) throws IOException {
        HttpsURLConnection con = openSecureConnection(url, params);
        con.setRequestMethod("GET");
        con.setDoInput(true);
        return con;
    }

    public static HttpURLConnection createPostConnection(String url, ConnectionHelper.ConnectionParams params) throws IOException {
        HttpURLConnection con = openConnection(url, params);
        con.setRequestMethod("POST");
        // Enabling output lets the caller write a request body through getOutputStream.
        con.setDoOutput(true);
        return con;
    }

    public static HttpsURLConnection createSecurePost(String url, ConnectionHelper.ConnectionParams params) throws IOException {
        HttpsURLConnection con = openSecureConnection(url, params);
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        return con;
    }

    /**
     * Runs on every open and replaces the default handler each time. The newest call's policy
     * therefore applies to all later connections in the process, and each new manager starts with
     * an empty in-memory cookie store.
     */
    private static void installCookieManager(ConnectionHelper.ConnectionParams params) {
        final java.net.CookiePolicy policy = toCookiePolicy(params.cookiePolicy);
        // The cookie manager is installed as the default handler before the connection is opened,
        // as a connection takes the default handler when it is made, so the chosen policy reaches it.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(policy);
        CookieHandler.setDefault(cookieManager);
    }

    private static void applyConnectionParams(HttpURLConnection con, ConnectionHelper.ConnectionParams params) {
        // One value serves as both connect and read timeout; zero would mean no timeout for
        // either.
        int progressTimeout = params.timeout;
        con.setConnectTimeout(progressTimeout);
        con.setReadTimeout(progressTimeout);
        // Set before the connection is made, since request headers cannot change after connecting.
        String userAgent = Utils.getCurrentUserAgent();
        con.setRequestProperty("User-Agent", userAgent);
    }

    /**
     * Safe get header field method.
     *
     * @param connection non-null URL connection instance.
     * @param property   property name.
     * @return String with property value or null.
     */
    public static String getHeaderField(URLConnection connection, String property) {
        String result = null;

        try {
            // Any exception is logged and swallowed, so null means either the header is absent or
            // the lookup failed.
            result = connection.getHeaderField(property);
        } catch (Exception e) {
            Logger.logError("getHeaderField: " + e.getMessage());
        }

        return result;
    }
}
