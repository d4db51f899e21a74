// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.mraid.view;

import android.view.View;
import android.view.ViewGroup;

/** Shows the ad content inside the ad view. */
public class AdViewHelper {

    private final ViewGroup adView;

    public AdViewHelper(ViewGroup adView) {
        this.adView = adView;
    }

    public static void setViewSize(View view, int width, int height) {
        float density = view.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                width > 0 ? (int) (width * density + 0.5f) : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) (height * density + 0.5f) : ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
    }

    public void showContentView(View contentView) {
        adView.removeAllViews();
        adView.addView(contentView);
    }
}
