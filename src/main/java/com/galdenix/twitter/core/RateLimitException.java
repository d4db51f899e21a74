/*
 * HTTP exception type for rate limiting, built from the same builder that HttpException takes.
 */
package com.galdenix.twitter.core;

import co.tophe.HttpException;

public class RateLimitException extends HttpException {
	
	public RateLimitException(AbstractBuilder<?> builder) {
		super(builder);
	}
}
