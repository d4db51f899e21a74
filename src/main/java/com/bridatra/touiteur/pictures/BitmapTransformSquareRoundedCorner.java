/*
 * Crops a bitmap to a centred square, then redraws it with rounded corners by painting it through
 * a shader onto a new ARGB_8888 bitmap. A radius of zero returns the square unchanged. A failure
 * while drawing is logged and also returns the unrounded square. A null input gives null.
 */
package com.bridatra.touiteur.pictures;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bridatra.touiteur.log.TouiteurLog;

/**
 * Transform a bitmap in a sub rectangle image
 * with rounded corners. The parameter
 * is the round radius which default is 4 pixels.
 */
public class BitmapTransformSquareRoundedCorner {

    private final int roundRadius;

    public BitmapTransformSquareRoundedCorner() {
        this(4);
    }

    public BitmapTransformSquareRoundedCorner(int roundRadius) {
        this.roundRadius = roundRadius;
    }

    public Bitmap transform(Bitmap b) {
        if (b == null) {
            return null;
        }

        if (b.getHeight()!=b.getWidth()) {

            // The side is the shorter dimension, and the crop is centred. For example, 200x100
            // gives size 100, x = 100 - 50 = 50 and y = 50 - 50 = 0, so a 100x100 square starting
            // at (50,0).
            int size = b.getHeight()<b.getWidth()?b.getHeight():b.getWidth();
            b = Bitmap.createBitmap(b,b.getWidth()/2-size/2,b.getHeight()/2-size/2,size,size);

        }
        return getRoundedCornerBitmap(b,roundRadius);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap inputBitmap, float roundRadius) {
        Bitmap dest = inputBitmap;

        if (0 != roundRadius) {

            try {
                Bitmap rounded = Bitmap.createBitmap(inputBitmap.getWidth(),
                        inputBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(rounded);

                // The rectangle drawn matches the bitmap bounds, so the shader covers every pixel
                // and only the corners outside the rounded shape stay transparent.
                BitmapShader shader = new BitmapShader(inputBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setShader(shader);

                canvas.drawRoundRect(new RectF(0,
                                0,
                                inputBitmap.getWidth(),
                                inputBitmap.getHeight()),
                        roundRadius,
                        roundRadius,
                        paint);
                dest = rounded;
            }
            catch (Throwable t) {
                TouiteurLog.e(BitmapTransformSquareRoundedCorner.class, "getRoundedCornerBitmap exception", t);
            }
        }
        return dest;
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

}
