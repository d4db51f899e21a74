// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.internal;

import android.content.Context;

public class SdkCore {

    public static ActivityHolder activityHolder;
    private static Context context;
    private static String appId;
    private static String appKey;

    public static void init(Context context, String appId, String appKey) {
        SdkCore.context = context;
        SdkCore.appId = appId;
        SdkCore.appKey = appKey;
    }
}
