package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Binds an image-load callback to one ImageView.
 */
public abstract class ImageViewTarget implements ImageLoadCallback {
	private final ImageView imageView;

	protected ImageViewTarget(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void onBitmapLoaded(String url, BitmapDrawable bitmap, boolean fromWeb) {
		if (bitmap == null)
			return;

		// Only bitmaps fetched from the web are set here. A null bitmap is ignored.
		if (fromWeb) {
			imageView.setImageDrawable(bitmap);
		}
	}

	@Override
	public final void setLoading(boolean loading) {
		showPlaceholder(loading);
	}

	public final ImageView getImageView() {
		return imageView;
	}
}
