package com.bridatra.socialapi;

import android.database.Cursor;

import androidx.loader.content.CursorLoader;

/**
 * The loader of the touits of a list stored in the database; the database sets its query
 * (see {@link TouitDbAccessor#bindLoader}).
 */
public class CursorTouitLoader extends CursorLoader {

	/**
	 * A list fed by a stream, told when its database query runs so the stream holds its own
	 * database work meanwhile.
	 */
	public interface StreamAware {
		void setStreaming(boolean streaming);
	}

	private StreamAware streamAware;

	public CursorTouitLoader() {
		super(SocialApi.getContext());
	}

	public void setStreamAware(StreamAware streamAware) {
		this.streamAware = streamAware;
	}

	/**
	 * The start and the end of each query are reported in pairs, even when the query fails.
	 */
	@Override
	public Cursor loadInBackground() {
		final StreamAware aware = streamAware;
		if (aware != null)
			aware.setStreaming(true);
		try {
			return super.loadInBackground();
		} finally {
			if (aware != null)
				aware.setStreaming(false);
		}
	}
}
