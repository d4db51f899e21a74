// Stand-in for the PhotoView library's zoomable ImageView (the library is not served by the registry).
// A plain ImageView: it shows the picture, reports taps to the tap listener; no pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private OnScaleChangedListener scaleListener;
    private OnViewTapListener tapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the view's centre, not the touch point as PhotoView does.
                if (tapListener != null) tapListener.onViewTap(v, getWidth() / 2f, getHeight() / 2f);
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        this.scaleListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.tapListener = listener;
    }
}
