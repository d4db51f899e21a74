/*
 * Shared singleton loader that runs an Open Graph fetch for a URL on the base loader's threads,
 * caching and reporting the result.
 */
package com.bridatra.touiteur.pictures.metadata.opengraph;

import android.net.Uri;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata2.ImageLoader;

public class OpenGraphLoader extends ImageLoader {
    private static OpenGraphLoader instance = new OpenGraphLoader();

    public static OpenGraphLoader getInstance() {
        return instance;
    }

    public void load(String url, ImageUrlParser parser, TimeStampedTouit touit, ImageLoader.ParseListener listener) {
        // Uri.parse does not validate, so a malformed url only fails inside the fetch, where it is
        // logged and yields null.
        load(new OpenGraphFetch(Uri.parse(url)), url, parser, touit, listener);
    }
}
