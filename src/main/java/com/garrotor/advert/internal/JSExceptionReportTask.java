/*
 * Sends a JavaScript exception report to a fixed endpoint on a background thread, with the report
 * text carried as the query string of a GET request. The response code is then logged on the main
 * thread. A code of -1 means no response was obtained.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

public class JSExceptionReportTask extends AsyncTask<Void, Void, Integer> {

    private static final boolean REPORT_ENABLED = true;

    private static final String REPORT_URL = "http://reports.example/t";

    private final String report;

    public JSExceptionReportTask(final String report) {
        // Strips every '?', so the only one in the final URL is the separator added in
        // doInBackground.
        this.report = report.replaceAll("\\?", "");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        HttpURLConnection con = null;
        int responseCode = -1;
        try {
            // Spaces are turned into %20 before the report is appended after the base URL and '?'.
            String urlString = String.format("%s?%s", REPORT_URL, report.replaceAll(" ", "%20"));
            Logger.logDebug("JSExceptionTask", "requesting: " + urlString);
            con = ConnectionHelper.createGetConnection(urlString);
            responseCode = con.getResponseCode();
        } catch (Exception e) {
            // Any failure is logged, and responseCode stays -1.
            Logger.logDebug("JSExceptionTask", e);
        } finally {
            if (con != null) {
                try {
                    con.disconnect();
                } catch (Exception e) {
                }
            }
        }
        return responseCode;
    }

    protected void handleResponse(Integer responseCode) {
        super.onPostExecute(responseCode);
        // Anything other than HTTP 200, including the -1 failure value, is logged as an error.
        if (responseCode == null || responseCode != HttpURLConnection.HTTP_OK) {
            Logger.logError("JSExceptionTask", "HTTP Response is not OK: " + responseCode);
        } else {
            Logger.logWarning("JSExceptionTask", "HTTP Response OK");
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        handleResponse(responseCode);
    }
}
