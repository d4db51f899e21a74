package com.bridatra.touiteur.stream;

/**
 * Unchecked, since it extends IllegalStateException.
 */
public class InvalidBalancedCalls extends IllegalStateException {
	private static final long serialVersionUID = 8120496448195902776L;
}
