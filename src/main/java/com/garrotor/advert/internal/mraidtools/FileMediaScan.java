/*
 * Asks the media scanner to index one file. connect binds the connection, onMediaScannerConnected
 * scans the path with a null MIME type, and onScanCompleted disconnects, so one instance serves
 * one scan.
 */
package com.garrotor.advert.internal.mraidtools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileMediaScan implements MediaScannerConnection.MediaScannerConnectionClient {

	private final String path;
	private final MediaScannerConnection scanner;

	public FileMediaScan(Context context, String path) {
		this.path = path;
		scanner = new MediaScannerConnection(context, this);
	}

	public void connect() {
		scanner.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		scanner.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		scanner.disconnect();
	}

}
