/*
 * PictureLoader that writes into one image view of a RemoteViews by id. Default and error both set
 * the default resource, and a loaded bitmap is set directly. The RemoteViews must be pushed again
 * for changes to appear.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.RemoteViews;

public class RemoteViewLoader implements PictureLoader {

	private final RemoteViews views;
	private final int viewId;

    private final int defaultResId;
	
	public RemoteViewLoader(RemoteViews views, int imageViewId, int defaultRes) {
		this.views = views;
		this.viewId = imageViewId;
        this.defaultResId = defaultRes;
	}

    public RemoteViewLoader(RemoteViews views, int imageViewId) {
        // Without a default resource, 0 is stored and passed to setImageViewResource.
        this(views, imageViewId, 0);
    }

	@Override
	public final void onShowDefault(boolean doDisplay) {
        if (doDisplay)
		    views.setImageViewResource(viewId, defaultResId);
	}

	@Override
	public void onShowError(boolean doDisplay) {
		// Errors show the same default resource.
		onShowDefault(doDisplay);
	}

	@Override
	public void onShowBitmap(String url, BitmapDrawable bitmap, boolean doDisplay) {
		// Requires both the drawable and its bitmap to be present, as well as doDisplay.
		if (bitmap!=null && bitmap.getBitmap()!=null && doDisplay) {
			try {
				views.setImageViewBitmap(viewId, bitmap.getBitmap());
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(RemoteViewLoader.class.getSimpleName(), e.getMessage(), e);
			}
		}
	}

}
