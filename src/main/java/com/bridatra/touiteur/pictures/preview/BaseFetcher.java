package com.bridatra.touiteur.pictures.preview;

import android.util.LruCache;

import java.util.Map;

public abstract class BaseFetcher {

    /**
     * This constant is used to pass the cookies in a Map.
     */
    public static final String KEY_COOKIES = "cookies";

    /**
     * This constant is used to pass a direct image Url in a Map.
     */
    public static final String KEY_IMAGE = "image";

    /**
     * This constant is used to pass a direct video Url in a Map.
     */
    public static final String KEY_VIDEO = "video";

    /**
     * local cache for already processed urls
     */
    protected static LruCache<String, Map<String, Object>> cachedUrls = new LruCache<String, Map<String, Object>>(2097152);

    /**
     * Get the end page Url (image or video) to display.
     *
     * @param url Url to inspect
     * @return image or video url
     */
    public abstract Map<String, Object> fetch(String url);
}
