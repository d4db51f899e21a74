/*
 * Stand-in for ExoPlayer's DataSource (exoplayer 2.x is not served by the registry): the type
 * and its factory, as DefaultHttpDataSourceFactoryEx and its users name them.
 */
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }
}
