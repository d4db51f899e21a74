/*
 * Loads images into one view inside a RemoteViews. It shows a placeholder resource while loading,
 * sets the bitmap once it arrives and is still wanted, then notifies an optional listener.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.RemoteViews;

import com.bridatra.touiteur.R;

public class RemoteViewsImageTarget implements ImageLoadCallback {

    public interface ImageShownListener {
        void onImageShown();
    }

    private final int viewId;
    private final int placeholderRes;
    private final RemoteViews views;
    public ImageShownListener imageShownListener;

    public RemoteViewsImageTarget(RemoteViews target, int viewId) {
        this.views = target;
        this.viewId = viewId;
        // Every instance uses the same widget loading-avatar drawable as its placeholder.
        this.placeholderRes = R.drawable.loading_avatar_placeholder_widget;
    }

    @Override
    public final void showPlaceholder(boolean enable) {
        // false does nothing, so whatever image is already set stays.
        if (enable)
            this.views.setImageViewResource(this.viewId, this.placeholderRes);
    }

    @Override
    public final void setLoading(boolean loading) {
        // Loading is shown only through the placeholder; ending a load does not clear it.
        this.showPlaceholder(loading);
    }

    @Override
    public final void onBitmapLoaded(String url, BitmapDrawable bitmap, boolean doDisplay) {
        // A missing drawable or bitmap is ignored and leaves the view unchanged.
        if (bitmap == null || bitmap.getBitmap() == null) return;
        if (doDisplay) {
            try {
                this.views.setImageViewBitmap(this.viewId, bitmap.getBitmap());

                if (this.imageShownListener != null) {
                    this.imageShownListener.onImageShown();
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(RemoteViewsImageTarget.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }
}
