package com.bridatra.socialapi;

import android.database.Cursor;

import androidx.loader.content.CursorLoader;

/**
 * The loader of the touits of a list stored in the database; the database sets its query
 * (see {@link TouitDbAccessor#bindLoader}).
 */
public class CursorTouitLoader extends CursorLoader implements TouitListThreaded.CancelCheck {

	/**
	 * A list fed by a stream, told when its database query runs so the stream holds its own
	 * database work meanwhile.
	 */
	public interface StreamAware {
		void setStreaming(boolean streaming);
	}

	private StreamAware streamAware;
	/** From the start of a query until its cursor is delivered or dropped. */
	private volatile boolean loading;

	public CursorTouitLoader() {
		super(SocialApi.getContext());
	}

	public void setStreamAware(StreamAware streamAware) {
		this.streamAware = streamAware;
	}

	/**
	 * Answers whether a query is under way (see TouitList#isStillLoading): a started cursor loader
	 * stays started while it watches its data, so the list holds its edits only during a query.
	 */
	@Override
	public boolean isCancelled() {
		return loading;
	}

	@Override
	protected void onForceLoad() {
		// Set before the query starts, so isCancelled answers true from the very beginning.
		loading = true;
		super.onForceLoad();
	}

	@Override
	public void deliverResult(Cursor cursor) {
		// Cleared both here and in onCanceled, so a dropped query does not leave the flag set.
		loading = false;
		super.deliverResult(cursor);
	}

	@Override
	public void onCanceled(Cursor cursor) {
		loading = false;
		super.onCanceled(cursor);
	}

	/**
	 * The start and the end of each query are reported in pairs, even when the query fails.
	 */
	@Override
	public Cursor loadInBackground() {
		// Read once, so the start and the end are both told to the same listener even if it is
		// replaced meanwhile.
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
