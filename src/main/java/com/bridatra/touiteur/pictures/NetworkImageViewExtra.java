package com.bridatra.touiteur.pictures;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.belletec.logutils.FLoggerTagged;

/**
 * Adds a listener check and verbose logging in front of NetworkImageView.loadImage.
 */
public class NetworkImageViewExtra extends NetworkImageView {
	/**
	 * Always null here, so the verbose log line never runs unless this is assigned elsewhere.
	 */
	public static final FLoggerTagged log = null;

	public NetworkImageViewExtra(final Context context) {
		this(context, null);
	}

	public NetworkImageViewExtra(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageViewExtra(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets URL of the image that should be loaded into this view. A listener is required
	 * when the URL is not empty.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param listener
	 *            Listener notified about the load.
	 * @param imageLoader
	 *            ImageLoader that will be used to make the request.
	 * @param options
	 *            ImageOptions to override loader defaults
	 */
	@Override
	public void loadImage(final String url, final ImageListener listener, final ImageLoader imageLoader, final ImageRequestOptions options, final Object requestTag, final long expectSize) {
		// An empty or null URL may pass a null listener; any real URL needs one, else
		// NullPointerException before any load starts.
		if (!TextUtils.isEmpty(url) && listener == null)
			throw new NullPointerException();

		if (log!=null) log.v("set "+url+" on "+this);
		super.loadImage(url, listener, imageLoader, options, requestTag, expectSize);
	}
}
