/*
 * Wraps a URL in a Callable that, when run, downloads the page text and extracts its Open Graph
 * image and video values. Any failure is logged and turned into a null result rather than thrown,
 * so the executor running it sees a normal return.
 */
package com.bridatra.touiteur.pictures.metadata.opengraph;

import android.net.Uri;

import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.metadata2.HttpClient;

import java.util.Map;
import java.util.concurrent.Callable;

public class OpenGraphFetch implements Callable {
    private Uri uri;

    public OpenGraphFetch(Uri uri) {
        this.uri = uri;
    }

    private static Map<String, Object> fetchMeta(Uri uri) {
        try {
            String response = HttpClient.getInstance().fetchText(uri);
            // Null means the server answered with a non-successful status.
            if (response != null) {
                OpenGraphParser parser = new OpenGraphParser();
                return OpenGraphParser.parseMeta(response);
            }
        } catch (Exception e) {
            PlumeLog.logError(OpenGraphFetch.class, e.getMessage(), e);
        }

        return null;
    }

    @Override
    public Object call() throws Exception {
        return fetchMeta(uri);
    }
}
