package com.bridatra.touiteur.pictures.metadata.opengraph;

import com.bridatra.touiteur.pictures.metadata2.ImageLoader;
import co.tophe.async.AsyncTask;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata2.ImageTask.MetadataAsyncTask;
import java.util.Map;
import android.net.Uri;
import com.bridatra.touiteur.pictures.metadata2.ImageTask;

/**
 * Single shared loader whose results go into the cache shared with every ImageLoader.
 */
public class OpenGraphLoader extends ImageLoader {
    private static OpenGraphLoader instance = new OpenGraphLoader();

    public static OpenGraphLoader getInstance() {
        return instance;
    }

    /**
     * Fetches the metadata of url on this loader's threads; a usable result is cached under url
     * and handed to the listener with the parser it belongs to.
     */
    public void load(final String url, ImageUrlParser parser, TimeStampedTouit touit, final ImageLoader.ParseListener listener) {
        final String key = url;
        ImageTask.MetadataAsyncTask callback = new ImageTask.MetadataAsyncTask(url, parser, touit) {
            @Override
            public final void onAsyncResult(Object result) {
                Map<String, Object> ret = (Map<String, Object>) result;
                // Null or empty results are neither cached nor reported, so the listener hears only about
                // usable metadata.
                if (ret != null && !ret.isEmpty()) {
                    // Cache is static on ImageLoader, so this key is visible to every loader type.
                    OpenGraphLoader.cache.put(key, ret);
                    ImageLoader.ParseListener parseListener = listener;
                    if (parseListener != null) {
                        listener.onParsed(getParser(), ret);
                    }
                }
            }

            @Override
            public final void onAsyncFailed(Throwable exception) {

            }

            @Override
            public final void onAsyncTaskFinished(AsyncTask task) {

            }

            @Override
            public final void onAsyncTaskStarted(AsyncTask task) {

            }
        };
        executor.execute(new ImageTask(new OpenGraphFetch(Uri.parse(url)), callback));
    }
}
