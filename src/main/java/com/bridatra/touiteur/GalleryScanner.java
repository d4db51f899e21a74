package com.bridatra.touiteur;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Scan for newly downloaded media to be visible in the system gallery
 */
public class GalleryScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private File pendingFile;
	private final MediaScannerConnection connection;

	public GalleryScanner(Context context) {
		connection = new MediaScannerConnection(context, this);
	}

	/**
	 * Trigger a scan of the media
	 * @param dst file to scan
	 */
	public void scan(File dst) {
		// Only one file is remembered; calling scan again before the connection reports back
		// replaces the path that will be scanned.
		pendingFile = dst;
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		if (connection != null) {
			connection.scanFile(pendingFile.getAbsolutePath(), null);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The connection is closed after the first completed scan, so each scan opens and closes
		// its own connection.
		if (connection != null) {
			connection.disconnect();
		}
	}

}
