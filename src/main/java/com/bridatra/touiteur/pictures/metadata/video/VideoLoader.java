/*
 * Shared singleton loader that runs a video metadata fetch for a URL on the base loader's threads,
 * caching and reporting the result.
 */
package com.bridatra.touiteur.pictures.metadata.video;

import android.net.Uri;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;
import com.bridatra.touiteur.pictures.metadata2.ImageLoader;

public class VideoLoader extends ImageLoader {
    private static VideoLoader instance = new VideoLoader();

    public static VideoLoader getInstance() {
        return instance;
    }

    public void load(String url, ImageUrlParser parser, TimeStampedTouit touit, ImageLoader.ParseListener listener) {
        load(new VideoFetch(Uri.parse(url)), url, parser, touit, listener);
    }
}
