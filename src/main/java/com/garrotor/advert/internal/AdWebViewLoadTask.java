/*
 * Fetches one url over HttpURLConnection on a background thread and reports either the body text
 * or a failure to a listener. The result reaches deliverResult from onPostExecute, or directly
 * when the caller cannot start the task. A cancelled task reports nothing.
 */
package com.garrotor.advert.internal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdWebViewLoadTask extends AsyncTask<Void,Void,String> {

    public interface LoadTaskListener {
        void loadSuccesfull(String url, String content);
        void loadFailed(String url);
    }

    private final String url;
    private final LoadTaskListener listener;

    public AdWebViewLoadTask(LoadTaskListener loadListener, String url) {
        this.listener = loadListener;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... voids) {
        InputStream stream = null;
        HttpURLConnection connection = null;
        String result = null;
        try {
            // Any exception, including a malformed url or an HTTP error status thrown from
            // getInputStream, yields null and so leads to loadFailed.
            URL urlToLoad = new URL(this.url);

            // Disable keep-alive so that pooled connections are not reused
            System.setProperty("http.keepAlive", "false");

            // The http.keepAlive property set just above applies to the whole process, so it
            // affects every later HttpURLConnection in the app, not only this one.
            connection = (HttpURLConnection) urlToLoad.openConnection();
            stream = connection.getInputStream();

            result = Utils.convertStreamToString(stream);
        } catch (Exception e) {
            result = null;
        }
        finally {
            if(null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.logDebug("AdWebViewLoadTask - Cannot close Input Stream");
                }
            }
            if(null != connection) {
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void deliverResult(String result){
        super.onPostExecute(result);
        // This check is needed because deliverResult is also called directly after a rejected
        // execution, where AsyncTask's own cancellation handling does not apply.
        if(!isCancelled()) {
            if(result != null) {
                this.listener.loadSuccesfull(this.url, result);
            } else {
                this.listener.loadFailed(this.url);
            }
        }
    }
}
