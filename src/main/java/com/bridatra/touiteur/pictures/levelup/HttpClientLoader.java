package com.bridatra.touiteur.pictures.levelup;

import co.tophe.HttpRequestGet;
import co.tophe.ServerException;
import co.tophe.TypedHttpRequest;
import co.tophe.parser.XferTransformResponseInputStream;

import java.io.InputStream;

/**
 * Basic HTTP fetcher
 */
public class HttpClientLoader {

    /**
     * Creates an HTTP GET request
     * @param serverUrl URL of the server
     * @return HTTP request
     */
    public TypedHttpRequest<InputStream, ? extends ServerException> getRequest(final String serverUrl) {
        // Plain unsigned GET whose body comes back as a raw stream.
        return new HttpRequestGet<>(serverUrl, XferTransformResponseInputStream.INSTANCE);
    }
}
