/*
 * Ignores the body data it receives and reads the status code straight from the request's HTTP
 * response object. The constructor is private, so callers share the single stateless INSTANCE.
 */
package com.galdenix.twitter.binding.directmessages;

import co.tophe.ImmutableHttpRequest;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;

import java.io.IOException;

/**
 * return the HTTP response code of the request's response
 */
public final class ResponseCodeTransform implements XferTransform<Object, Integer> {

    public static final ResponseCodeTransform INSTANCE = new ResponseCodeTransform();

    private ResponseCodeTransform() {
    }

    @Override
    public Integer transformData(final Object data, final ImmutableHttpRequest httpRequest) throws IOException, ParserException {
        return httpRequest.getHttpResponse().getResponseCode();
    }

}
