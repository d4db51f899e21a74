// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.mraid.view.factory;

import android.content.Context;
import android.view.ViewGroup;

import solronex.com.solronex.mraid.view.AdViewHelper;

public class AdViewFactory {
    public static AdViewHelper create(Context context, ViewGroup adView) {
        return new AdViewHelper(adView);
    }
}
