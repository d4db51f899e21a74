/*
 * Singleton ImageLoader that fetches metadata for a URL through PeriscopeUrlFetcher on the
 * inherited executor. It hands the result to a MetadataAsyncTask callback. A non-empty map is
 * first stored in the inherited static cache under the task's URL and then passed to the listener,
 * if one is set, together with the parser. Null or empty results, failures, and start and finish
 * events do nothing.
 */
package com.bridatra.touiteur.pictures.metadata;

import com.bridatra.touiteur.pictures.metadata2.ImageLoader;
import co.tophe.async.AsyncTask;
import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata2.ImageTask;
import java.util.Map;
import com.bridatra.touiteur.pictures.preview.periscope.PeriscopeUrlFetcher;
import java.util.concurrent.Callable;

public class MetadataCache extends ImageLoader {

    /**
     * Created once when the class loads, so every caller shares this one instance.
     */
    private static MetadataCache INSTANCE = new MetadataCache();

    public static MetadataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the metadata of url on this loader's threads; a usable result is cached under url
     * and handed to the listener with the parser it belongs to.
     */
    public void load(final String url, ImageUrlParser parser, TimeStampedTouit touit, final ImageLoader.ParseListener listener) {
        ImageTask.MetadataAsyncTask callback = new ImageTask.MetadataAsyncTask(url, parser, touit) {
            @Override
            public final void onAsyncResult(Object o) {
                Map metadata = (Map) o;
                // Null and empty maps are neither cached nor reported, so the listener is never
                // told about them.
                if (metadata != null && metadata.isEmpty() == false) {
                    MetadataCache.cache.put(getUrl(), metadata);
                    if (listener != null) {
                        ImageUrlParser parser =  getParser();
                        TimeStampedTouit touit =  getTouit();
                        listener.onParsed(parser,metadata);
                    }
                }
            }

            @Override
            public final void onAsyncFailed(Throwable throwable) {
            }

            @Override
            public final void onAsyncTaskFinished(AsyncTask asyncTask) {
            }

            @Override
            public final void onAsyncTaskStarted(AsyncTask tasks) {


            }
        };
        // The Callable only calls fetch(url). The parser and touit go only to the callback and
        // play no part in the fetch.
        executor.execute(new ImageTask(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() {
                return PeriscopeUrlFetcher.getInstance().fetch(url);
            }
        }, callback));
    }
}
