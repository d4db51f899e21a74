/*
 * Image view that loads network images through its NetworkImageView base and sets scaling by what
 * is shown: error and default placeholders stretch with FIT_XY, while loaded bitmaps use
 * CENTER_CROP. With the centerCrop flag set, a bitmap cross-fades in. It also offers a lazily
 * created, process-wide LRU of 50 string keys.
 */
package com.bridatra.touiteur.pictures.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

public class NetworkImageViewTouiteur extends NetworkImageView {
    public NetworkImageViewTouiteur(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Created on the first getUrls call and shared by every instance; it holds at most 50 entries
     * and drops the least recently used beyond that.
     */
    static LruCache<String, Boolean> urls;
    public static LruCache<String, Boolean> getUrls() {
        if (urls == null) {
            urls = new LruCache<>(50);
        }
        return urls;
    }

    private boolean centerCrop = false;
    /**
     * Both start at -1 and are recorded by the setters below, so setImageResource can tell a
     * placeholder from other resources.
     */
    private int errorResId = -1;
    private int defaultResId = -1;
    private boolean pending = false;

    @Override
    public void setErrorImageResId(int errorImage) {
        this.errorResId = errorImage;
        super.setErrorImageResId(errorImage);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Without this, a placeholder shown after a bitmap would keep the CENTER_CROP set in
        // setImageBitmap.
        if (resId == this.errorResId || resId == this.defaultResId) {
            this.setScaleType(ScaleType.FIT_XY);
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    @Override
    public ScaleType getScaleType() {
        // With the flag on, CENTER_CROP is reported whatever scale type was set.
        if (this.centerCrop)
            return ScaleType.CENTER_CROP;

        return super.getScaleType();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            this.setScaleType(ScaleType.CENTER_CROP);
        }
        // Needs a non-null bitmap and an API level above 19; with no current drawable the fade
        // starts from transparent, over 230 ms.
        if (this.centerCrop && bitmap != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // cross-fade from the current drawable to the new bitmap
            TransitionDrawable res = new TransitionDrawable(new Drawable[]{getDrawable() != null ? getDrawable() : new ColorDrawable(getResources().getColor(android.R.color.transparent)),
                    new BitmapDrawable(getContext().getResources(), bitmap)});
            res.setCrossFadeEnabled(true);
            setImageDrawable(res);
            res.startTransition(230);
        } else
            super.setImageBitmap(bitmap);
    }

    @Override
    public void setDefaultImageResId(int defaultImage) {
        this.defaultResId = defaultImage;
        super.setDefaultImageResId(defaultImage);
    }

}
