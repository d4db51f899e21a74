// Stand-in for the image crop library (not served by the registry). No crop screen can be had:
// start() opens nothing, so the caller's crop result never comes.
package com.yalantis.ucrop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

    public static class Options {
        public void setToolbarColor(int color) {
        }

        public void setCompressionFormat(Bitmap.CompressFormat format) {
        }
    }

    private UCrop() {
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop();
    }

    public UCrop withAspectRatio(float x, float y) {
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        return this;
    }

    public UCrop withOptions(Options options) {
        return this;
    }

    public void start(Activity activity) {
    }
}
