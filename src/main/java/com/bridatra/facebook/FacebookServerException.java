package com.bridatra.facebook;

import co.tophe.ImmutableHttpRequest;
import co.tophe.ServerException;

import com.facebook.FacebookRequestError;

/**
 * An error answer of the Facebook Graph API, with the error Facebook sent.
 */
public class FacebookServerException extends ServerException {

	private final FacebookRequestError facebookError;

	public FacebookServerException(ImmutableHttpRequest request, FacebookRequestError facebookError) {
		super(request, facebookError);
		this.facebookError = facebookError;
	}

	public FacebookRequestError getFacebookError() {
		return facebookError;
	}

	/**
	 * @return the request Facebook answered with this error
	 */
	public FacebookRequest<?> getFacebookRequest() {
		// The cast throws ClassCastException when this exception holds a request that is not a
		// FacebookRequest.
		return (FacebookRequest<?>) getHttpRequest();
	}

	@Override
	public String getMessage() {
		// Example: code 190 with the message "Invalid token" gives "190:Invalid token".
		if (facebookError != null && facebookError.getErrorMessage() != null)
			return facebookError.getErrorCode() + ":" + facebookError.getErrorMessage();
		// Used when Facebook sent no error or no message.
		return super.getMessage();
	}
}
