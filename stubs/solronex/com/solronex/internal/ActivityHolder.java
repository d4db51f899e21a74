// Stand-in for the ClearBid SDK internals (solronex.com.solronex), which cannot be had here: only the
// members the ClearBid adapter classes call. There is no ClearBid ad server, so no ad fills.
package solronex.com.solronex.internal;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {

    private final WeakReference<Activity> activity;

    public ActivityHolder(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity get() {
        return activity.get();
    }
}
