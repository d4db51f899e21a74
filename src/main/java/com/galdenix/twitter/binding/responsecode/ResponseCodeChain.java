/*
 * Response parser that ignores the body and yields the HTTP status code as an Integer: the stream
 * step XferTransformResponseInputStream is followed by ResponseCodeTransform.
 */
package com.galdenix.twitter.binding.responsecode;

import co.tophe.BaseResponseHandler;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.XferTransformResponseInputStream;

public final class ResponseCodeChain extends BodyTransformChain<Integer> {
	public static final ResponseCodeChain CHAIN = new ResponseCodeChain(BodyTransformChain.<Integer>createBuilder(XferTransformResponseInputStream.INSTANCE)
			.addDataTransform(ResponseCodeTransform.INSTANCE));

	/**
	 * Shared handler wrapping CHAIN, for requests that only need the status.
	 */
	public static final BaseResponseHandler<Integer> HANDLER = new BaseResponseHandler<>(CHAIN);

	private ResponseCodeChain(BodyTransformChain.Builder<Integer> builder) {
		super(builder);
	}
}
