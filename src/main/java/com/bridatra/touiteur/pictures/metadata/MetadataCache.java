package com.bridatra.touiteur.pictures.metadata;

import com.bridatra.touiteur.pictures.metadata2.ImageLoader;

/**
 * One shared instance for the whole process, built eagerly.
 */
public class MetadataCache extends ImageLoader {

    private static MetadataCache INSTANCE = new MetadataCache();

    public static MetadataCache getInstance() {
        return INSTANCE;
    }
}
