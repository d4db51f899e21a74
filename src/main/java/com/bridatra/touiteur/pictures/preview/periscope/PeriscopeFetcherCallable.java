/*
 * Task run on a worker thread that turns a Periscope broadcast into media urls with up to two
 * requests. The public access reply gives the video url and cookies. Only when that reply has no
 * image is the broadcast reply fetched for one. The original media uri is then added under
 * "embedded_url" so callers keep the page link.
 */
package com.bridatra.touiteur.pictures.preview.periscope;

import android.net.Uri;

import com.bridatra.touiteur.log.TouiteurLog;
import com.bridatra.touiteur.pictures.preview.BaseFetcher;
import com.bridatra.touiteur.pictures.metadata2.HttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class PeriscopeFetcherCallable implements Callable<Map<String, Object>> {

    private Uri mediaUri;
    private Uri accessUrl;
    private Uri broadcastUrl;

    public PeriscopeFetcherCallable(final Uri mediaUri, final Uri accessUrl, final Uri broadcastUrl) {
        this.mediaUri = mediaUri;
        this.accessUrl = accessUrl;
        this.broadcastUrl = broadcastUrl;
    }

    @Override
    public Map<String, Object> call() throws Exception {
        return fetchMedia(accessUrl, broadcastUrl, mediaUri);
    }

    /**
     * The varargs are checked only for null; the urls used below are read from the fields.
     */
    private Map<String, Object> fetchMedia(Uri... uris) {
        HashMap<String, Object> retVal = null;

        if (uris == null) {
            TouiteurLog.e(PeriscopeFetcherCallable.class, "Uri are null");
        } else {
            try {
                // The access reply is fetched first. When it yields null, no broadcast request is
                // made and null is returned.
                String page = HttpClient.getInstance().fetchText(accessUrl);
                if (page != null) {
                    retVal = new PeriscopeVideoUrlFetcher().fetch(page);
                }
                if(retVal!=null) {
                    if (!retVal.containsKey(BaseFetcher.KEY_IMAGE)) {
                        page = HttpClient.getInstance().fetchText(broadcastUrl);
                        // The broadcast reply is parsed by the same fetcher, which finds the image
                        // under broadcast.image_url.
                        HashMap<String, Object> imageResult = new PeriscopeVideoUrlFetcher().fetch(page);
                        if (imageResult != null) {
                            // Only the image is copied from this reply; any video or cookies in it
                            // are ignored.
                            retVal.put(BaseFetcher.KEY_IMAGE, (String) imageResult.get(BaseFetcher.KEY_IMAGE));
                        }
                    }
                    retVal.put("embedded_url", mediaUri.toString());
                }
            } catch (Exception e) {
                // Any failure is logged, and the map built so far, or null, is returned.
                TouiteurLog.e(PeriscopeFetcherCallable.class, e.getMessage(), e);
            }
        }

        return retVal;
    }
}
