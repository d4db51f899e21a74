// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.mraid.view.factory;

import android.content.Context;

import solronex.com.solronex.mraid.controller.MraidController;
import solronex.com.solronex.mraid.controller.MraidPlacementType;

public class MraidFactory {
    public static MraidController create(Context context, MraidPlacementType placementType) {
        return new MraidController(context, placementType);
    }
}
