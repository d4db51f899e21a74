package com.bridatra.touiteur.pictures.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.bridatra.touiteur.Touiteur;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VolleySingleton {

    private static VolleySingleton instance; //Hold a reference to the current instance of VolleySingleton

    public RequestQueue requestQueue; // A reference to the request queue object
    public ImageLoader imageLoader = null; // The ImageLoader object
    public BitmapLruCache bitmapCache; // Bitmap cache
    private final DiskCache diskCache;
    public AtomicBoolean running = new AtomicBoolean(false);

    // The singleton class provider method, with form of getInstance()
    public static VolleySingleton getInstance() {
        if (instance == null)
            instance = new VolleySingleton();
        return instance;
    }

    /**
     * The only constructor
     */
    public VolleySingleton() {
        // Requires Touiteur.appContext to be set before first use.
        final File rootCache = new File(Touiteur.appContext.getCacheDir(), "volley");
        diskCache = new DiskCache(rootCache);
        bitmapCache = new BitmapLruCache(Touiteur.appContext);
        HurlStack stack = new HurlStack();
        // This is a static, process-wide setting for every HttpURLConnection, not just this stack.
        HttpURLConnection.setFollowRedirects(true);

        // Create the request queue backed by the disk cache and a HurlStack
        requestQueue = new RequestQueue(diskCache, new BasicNetwork((HttpStack) stack));
        // The queue starts its dispatcher threads immediately, so requests can be added as soon as
        // construction finishes.
        requestQueue.start();

        HttpURLConnection.setFollowRedirects(true);

        imageLoader = new ImageLoader(requestQueue, bitmapCache);
    }
}
