package com.bridatra.socialapi;

/**
 * A restored {@link LoadedTouits.Builder} can't be used by the list it was restored in.
 */
public class IllegalBuilderException extends IllegalStateException {
	/**
	 * Thrown without a message; the type itself names the failure.
	 */
	public IllegalBuilderException() {
		super();
	}
}
