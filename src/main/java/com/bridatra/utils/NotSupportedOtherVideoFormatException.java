/*
 * Checked exception with an optional message and no state or logic of its own.
 */
package com.bridatra.utils;

public class NotSupportedOtherVideoFormatException extends Exception {
	public NotSupportedOtherVideoFormatException() {
		super();
	}

	public NotSupportedOtherVideoFormatException(String msg) {
		super(msg);
	}
}
