/*
 * Callbacks a picture cache uses to show a placeholder, a loaded bitmap or an error. With
 * doDisplay false, the implementations here leave the target unchanged.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;

public interface PictureLoader {

	void onShowDefault(boolean doDisplay);

	void onShowBitmap(String url, BitmapDrawable bitmap, boolean doDisplay);

	void onShowError(boolean doDisplay);

}
