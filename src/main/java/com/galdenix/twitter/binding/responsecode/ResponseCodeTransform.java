/*
 * Parser step that discards its input data and returns the request's HTTP response status code,
 * boxed as an Integer. It holds no state and is used through one shared INSTANCE.
 */
package com.galdenix.twitter.binding.responsecode;

import co.tophe.ImmutableHttpRequest;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;

import java.io.IOException;

public final class ResponseCodeTransform implements XferTransform {
	public static final ResponseCodeTransform INSTANCE = new ResponseCodeTransform();

	private ResponseCodeTransform() {
	}

	@Override
	public Object transformData(Object data, ImmutableHttpRequest request) throws IOException, ParserException {
		return request.getHttpResponse().getResponseCode();
	}
}
