package com.bridatra.touiteur.pictures.metadata.opengraph;

import com.bridatra.touiteur.pictures.metadata2.ImageLoader;

/**
 * Single shared loader whose results go into the cache shared with every ImageLoader.
 */
public class OpenGraphLoader extends ImageLoader {
    private static OpenGraphLoader instance = new OpenGraphLoader();

    public static OpenGraphLoader getInstance() {
        return instance;
    }
}
