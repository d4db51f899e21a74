/*
 * Stand-in for ExoPlayer's HttpDataSource (exoplayer 2.x is not served by the registry): the
 * request properties and the factory that DefaultHttpDataSourceFactoryEx implements.
 */
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    void setRequestProperty(String name, String value);

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();

        void setDefaultRequestProperty(String name, String value);

        void clearDefaultRequestProperty(String name);

        void clearAllDefaultRequestProperties();
    }
}
