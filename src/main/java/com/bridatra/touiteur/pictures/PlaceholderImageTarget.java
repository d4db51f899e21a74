/*
 * Image target whose placeholder is transparent: a loading signal clears the view, and turning the
 * placeholder off leaves the current image as it is.
 */
package com.bridatra.touiteur.pictures;

import android.widget.ImageView;

public class PlaceholderImageTarget extends ImageViewTarget {
	private final int placeholderRes;

	public PlaceholderImageTarget(ImageView imageView) {
		super(imageView);
		placeholderRes = android.R.color.transparent;
	}

	@Override
	public void showPlaceholder(boolean showState) {
		if (showState)
			getImageView().setImageResource(placeholderRes);
	}
}
