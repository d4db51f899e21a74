/*
 * Builds response handlers whose success parsing comes from the caller, while every failure body
 * goes through one shared chain. In that chain, Gson with FacebookErrorTypeAdapter parses the body
 * into a FacebookRequestError, and a data transform wraps that error in a FacebookServerException.
 * A 401 error code also marks the request's account unauthorized in the AccountRegistry before the
 * exception is returned.
 */
package com.bridatra.socialapi.facebook;

import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;
import co.tophe.ResponseHandler;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;
import co.tophe.parser.XferTransformChain;

import com.facebook.FacebookRequestError;
import com.google.gson.GsonBuilder;
import com.bridatra.facebook.FacebookRequest;
import com.bridatra.facebook.FacebookServerException;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.touiteur.AccountRegistry;

import java.io.IOException;

public class FacebookResult<T> extends ResponseHandler<T, FacebookServerException> {

    private static final GsonBody<FacebookRequestError> FACEBOOK_ERROR_PARSER = new GsonBody<>(new GsonBuilder().registerTypeAdapter(FacebookRequestError.class, FacebookErrorTypeAdapter.INSTANCE).create(), FacebookRequestError.class);
    private static final XferTransformChain<HttpResponse, FacebookServerException> FACEBOOK_EXCEPTION_PARSER = BodyTransformChain
            .createBuilder(FACEBOOK_ERROR_PARSER)
            .addDataTransform(new XferTransform<FacebookRequestError, FacebookServerException>() {
                @Override
                public FacebookServerException transformData(FacebookRequestError data, ImmutableHttpRequest originalHttpRequest) throws IOException, ParserException {
                    // Any exception here is swallowed so the server exception is still built.
                    // Examples are a request that is not a FacebookRequest, or a null error from
                    // the adapter.
                    try {
                        if (data.getErrorCode()==401) {
                            final FacebookRequest httpRequest = (FacebookRequest) originalHttpRequest.getHttpRequest();
                            AccountRegistry.getInstance().markAccountUnauthorized(httpRequest.getAccount());
                        }
                    } catch (Exception ignore) {
                    } return new FacebookServerException(originalHttpRequest, data);
                }

            })
            .build();

	/**
	 * mainParser turns a successful response into T.
	 */
	public FacebookResult(XferTransform<HttpResponse, T> mainParser) {
        super(mainParser, FACEBOOK_EXCEPTION_PARSER);
	}
}
