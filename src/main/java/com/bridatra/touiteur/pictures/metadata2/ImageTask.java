/*
 * Pairs a Callable with a callback through the async library's AsyncTask base, and gives that
 * callback the URL, parser and touit of the request it answers, so the result can be matched back
 * to them.
 */
package com.bridatra.touiteur.pictures.metadata2;

import co.tophe.async.AsyncCallback;
import co.tophe.async.AsyncTask;

import com.bridatra.socialapi.TimeStampedTouit;
import com.bridatra.touiteur.pictures.ImageUrlParser;

import java.util.concurrent.Callable;

public final class ImageTask<T> extends AsyncTask<T> {
    public ImageTask(Callable<T> asyncCall, MetadataAsyncTask<T> asyncCallback) {
        super(asyncCall, asyncCallback);
    }

    /**
     * Subclasses supply the AsyncCallback methods; the three fields are set only in the
     * constructor and read back through the getters.
     */
    public static abstract class MetadataAsyncTask<T> implements AsyncCallback<T> {
        private final TimeStampedTouit touit;
        private String url;
        private ImageUrlParser parser;

        public MetadataAsyncTask(String url, ImageUrlParser parser, TimeStampedTouit touit) {
            this.url = url;
            this.parser = parser;
            this.touit = touit;
        }

        public final String getUrl() {
            return url;
        }

        public final TimeStampedTouit getTouit() {
            return touit;
        }

        /**
         * Returned to the listener together with the parsed result.
         */
        public final ImageUrlParser getParser() {
            return parser;
        }
    }
}
