/*
 * Stand-in for ExoPlayer's TransferListener (exoplayer 2.x is not served by the registry): the
 * type only, as DefaultHttpDataSourceFactoryEx names it.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
