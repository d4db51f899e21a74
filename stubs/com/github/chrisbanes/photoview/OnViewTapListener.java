// Stand-in for the PhotoView library's tap listener (the library is not served by the registry).
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
