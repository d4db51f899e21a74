// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.internal;

import android.content.Context;

/** No ClearBid config server here: the defaults stay in force. */
public class SdkConfigManager {

    private static final SdkConfigManager instance = new SdkConfigManager();
    private String appId;

    public static SdkConfigManager getInstance() {
        return instance;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }
}
