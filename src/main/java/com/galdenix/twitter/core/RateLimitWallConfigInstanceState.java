/*
 * Declares an empty class with no fields or methods.
 */
package com.galdenix.twitter.core;

public class RateLimitWallConfigInstanceState {
	
}
