/*
 * Checked exception for Facebook operations, offering the four standard Exception constructors for
 * message and cause.
 */
package com.bridatra.socialapi.facebook;

public class FacebookException extends Exception
{

	private static final long serialVersionUID = 4841923170887192206L;

	public FacebookException()
	{
		super();
	}

	public FacebookException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public FacebookException(String detailMessage)
	{
		super(detailMessage);
	}

	public FacebookException(Throwable throwable)
	{
		super(throwable);
	}

}
