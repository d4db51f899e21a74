/*
 * Stand-in for ExoPlayer's Predicate (exoplayer 2.x is not served by the registry).
 */
package com.google.android.exoplayer2.util;

public interface Predicate<T> {
    boolean evaluate(T input);
}
