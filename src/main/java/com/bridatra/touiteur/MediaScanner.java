/*
 * Asks the platform media scanner to index one file. scanFile stores the file and opens a
 * connection, the connected callback scans the stored absolute path, and the completion callback
 * disconnects. The file is held in a single field, so a second call before the connection
 * completes replaces it.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private File pendingFile;
    
    public MediaScanner(Context context) {
        connection = new MediaScannerConnection(context, this);
    }
    
    /**
     * The scan itself starts only in onMediaScannerConnected, after connect() succeeds.
     */
    public final void scanFile(final File file) {
        pendingFile = file;
        connection.connect();
    }

    @Override
    public final void onMediaScannerConnected() {
        if(connection!=null) {
            connection.scanFile(pendingFile.getAbsolutePath(), null);
        }        
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Closes the connection after each completed scan; the next scanFile reconnects.
        if(connection!=null)
            connection.disconnect();
    }
}
