/*
 * Checked Throwable whose message reads "Missing property: " plus the given text; a catch of
 * Exception does not catch it.
 */
package com.garrotor.advert.internal;

public class MissingPropertyException extends Throwable {
	private static final long serialVersionUID = 1795291514767759005L;
	private final String message;
	
	public MissingPropertyException(String msg) {
		message = msg;
	}
	
	@Override
	public String getMessage() {
		return "Missing property: " + message;
	}

}
