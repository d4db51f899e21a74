/*
 * Adapts image-load callbacks to one ImageView. A drawable is shown only when the caller asks for
 * it to be displayed. Loading-state changes go to showPlaceholder, which subclasses supply.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public abstract class ImageViewTarget implements ImageLoadCallback {
	private final ImageView imageView;

	protected ImageViewTarget(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void onBitmapLoaded(String url, BitmapDrawable bitmap, boolean doDisplay) {
		if (bitmap == null)
			return;

		// Only set when doDisplay is true. A null bitmap is ignored.
		if (doDisplay) {
			imageView.setImageDrawable(bitmap);
		}
	}

	/**
	 * Final, so subclasses can change the loading visuals only by overriding showPlaceholder.
	 */
	@Override
	public final void setLoading(boolean loading) {
		showPlaceholder(loading);
	}

	public final ImageView getImageView() {
		return imageView;
	}
}
