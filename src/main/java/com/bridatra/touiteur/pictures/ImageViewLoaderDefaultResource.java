/*
 * ImageViewLoader whose default and error image is a fixed drawable resource given at
 * construction.
 */
package com.bridatra.touiteur.pictures;

import android.widget.ImageView;

public class ImageViewLoaderDefaultResource extends ImageViewLoader {

	private final int placeholderResId;
	
	public ImageViewLoaderDefaultResource(ImageView view, int placeholder) {
		super(view);
		this.placeholderResId = placeholder;
	}

	public int getPlaceholderResId() {
		return placeholderResId;
	}

	@Override
	public void onShowDefault(boolean doDisplay) {
		// When doDisplay is false the view is left untouched, even for errors routed here.
		if (doDisplay)
			getImageView().setImageResource(placeholderResId);
	}

}
