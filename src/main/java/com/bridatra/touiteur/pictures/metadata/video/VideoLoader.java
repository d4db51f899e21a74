package com.bridatra.touiteur.pictures.metadata.video;

import com.bridatra.touiteur.pictures.metadata2.ImageLoader;

/**
 * Single shared loader whose results go into the cache shared with every ImageLoader.
 */
public class VideoLoader extends ImageLoader {
    private static VideoLoader instance = new VideoLoader();

    public static VideoLoader getInstance() {
        return instance;
    }
}
