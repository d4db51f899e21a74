/*
 * Task run on a worker thread that downloads the page text for one media uri. It passes that text
 * to InstagramVideoUrlFetcher, which reads the image and video urls.
 */
package com.bridatra.touiteur.pictures.preview.instagram;

import android.net.Uri;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.metadata2.HttpClient;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Downloads an Instagram page and extracts its media urls.
 */
public class InstagramFetcherCallable implements Callable<Map<String, Object>>{

    private Uri mediaUri;

    public InstagramFetcherCallable(final Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    @Override
    public Map<String, Object> call() throws Exception {
        return fetchMedia(mediaUri);
    }

    private Map<String, Object> fetchMedia(Uri mediaUri) {
        // Stays null when the page is null, parsing finds nothing, or an exception is thrown.
        // Errors are logged and not rethrown, so call() does not fail for them.
        Map<String, Object> retVal = null;

        try {
            String page = HttpClient.getInstance().fetchText(mediaUri);
            if(page!=null) {
                retVal = new InstagramVideoUrlFetcher().fetch(page);
            }
        } catch (Exception e) {
            TouiteurLog.e(InstagramFetcherCallable.class, e.getMessage(), e);
        }

        return retVal;
    }
}
