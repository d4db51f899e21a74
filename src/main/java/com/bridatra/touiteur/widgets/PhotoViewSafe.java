/*
 * Wraps PhotoView so that images set after the view leaves the window are ignored.
 * onDetachedFromWindow clears the drawable and then raises the flag that the three image setters
 * check.
 */
package com.bridatra.touiteur.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * Ensure that all setImage do nothing when the view is already detached
 **/
public class PhotoViewSafe extends PhotoView {
    public PhotoViewSafe(Context context) {
        super(context);
    }

    public PhotoViewSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoViewSafe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Never reset in this class, so a view that is attached again later still ignores image calls.
     */
    private boolean detached;

    @Override
    protected void onDetachedFromWindow() {
        // Runs before the flag is set, so this clearing call still reaches PhotoView.
        setImageDrawable(null);
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!detached)
            super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        if (!detached)
            super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (!detached)
            super.setImageURI(uri);
    }
}
