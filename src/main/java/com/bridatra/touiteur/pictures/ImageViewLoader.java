/*
 * Base PictureLoader that draws into one fixed ImageView. A loaded bitmap is set on the view,
 * while errors fall through to the subclass's onShowDefault.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public abstract class ImageViewLoader implements PictureLoader {

	private final ImageView imageView;
	
	protected ImageViewLoader(ImageView view) {
		imageView = view;
	}

	@Override
	public void onShowBitmap(String url, BitmapDrawable bitmap, boolean doDisplay) {
		// A null bitmap or doDisplay false leaves the view showing whatever it had.
		if (bitmap!=null && doDisplay)
			imageView.setImageDrawable(bitmap);
	}

	@Override
	public void onShowError(boolean doDisplay) {
		onShowDefault(doDisplay);
	}

	public ImageView getImageView() {
		return imageView;
	}

}
