package com.bridatra.touiteur.pictures;

import android.content.Context;
import android.content.res.Resources;
import androidx.core.util.DebugUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {
	/** The URL of the network image to load */
	private String imageUrl;

	public NetworkImageView(final Context context) {
		this(context, null);
	}

	public NetworkImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets URL of the image that should be loaded into this view. Nothing is done when no loader is given.
	 * 
	 * @param url
	 *            The URL that should be loaded into this ImageView.
	 * @param listener
	 *            Listener notified about the load, wrapped for this view.
	 * @param loader
	 *            ImageLoader that will be used to make the request.
	 * @param options
	 *            ImageOptions to override loader defaults
	 */
	public void loadImage(final String url, final ImageListener listener, final ImageLoader loader, final ImageRequestOptions options, final Object requestTag, final long expectSize) {
		// With a null loader the stored URL is left unchanged and no request or listener call is
		// made.
		if (loader != null) {
			imageUrl = url;

			// The URL has potentially changed. See if we need to load it.
			loader.load(this, imageUrl, new ImageListenerWrapper(this, listener), options, requestTag, expectSize);
		}
	}

	/**
	 * Make sure the view is updated when the drawable changes
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	public String toString() {
		// Capacity 64 only sizes the buffer; longer tags still grow it.
		final StringBuilder result = new StringBuilder(64);
		DebugUtils.buildShortClassTag(this, result);
		result.append(' ');
		result.append(imageUrl);
		result.append(' ');
		// getResourceTypeName and getResourceEntryName throw when the view has no id or the id is
		// not a resource, so the id part is skipped in that case.
		try {
			result.append(getResources().getResourceTypeName(getId()));
			result.append("/");
			result.append(getResources().getResourceEntryName(getId()));
		} catch (final Resources.NotFoundException e) {
			// No resource name for this id.
		}
		result.append('}');
		return result.toString();
	}

}
