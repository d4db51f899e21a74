/*
 * Wraps a URL in a Callable that, when run, downloads the page text and extracts a thumbnail and a
 * video link from it. Any failure is logged and turned into a null result instead of being thrown
 * to the executor.
 */
package com.bridatra.touiteur.pictures.metadata.video;

import android.net.Uri;

import com.bridatra.touiteur.log.PlumeLog;
import com.bridatra.touiteur.pictures.metadata2.HttpClient;

import java.util.Map;
import java.util.concurrent.Callable;

public class VideoFetch implements Callable {
    private Uri uri;

    public VideoFetch(Uri uri) {
        this.uri = uri;
    }

    private static Map<String, Object> fetchVideoMeta(Uri uri) {
        try {
            String response = HttpClient.getInstance().fetchText(uri);
            // Null means the server answered with a non-successful status.
            if (response != null) {
                VideoParser parser = new VideoParser();
                return VideoParser.parseVideoMeta(response);
            }
        } catch (Exception e) {
            PlumeLog.logError(VideoFetch.class, e.getMessage(), e);
        }

        return null;
    }

    @Override
    public Object call() throws Exception {
        return fetchVideoMeta(uri);
    }

}
