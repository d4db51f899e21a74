/*
 * Loader contract in which C is a per-request value passed through to the load, such as the
 * account in PhotoCache.
 */
package com.bridatra.touiteur.pictures;

import android.widget.ImageView;

public interface PicCache<C> {
	
	void loadPicture(ImageView v, String id, PictureLoader loader, SizeConstraint constraint, C cookie, long flags);
	
	boolean canDeepZoom();
}
