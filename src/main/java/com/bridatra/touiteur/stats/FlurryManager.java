/*
 * Wraps the Flurry agent for StatsManager, which creates the single instance and calls it. A
 * session is opened on the UI thread before each event and whenever an activity comes to the
 * front, and closed when it leaves. An atomic flag makes repeated starts or ends no-ops. Events
 * with many parameters are split into maps of at most ten entries each.
 */
package com.bridatra.touiteur.stats;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.collection.ArrayMap;

import com.flurry.android.FlurryAgent;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.TouiteurLog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calrevio.asyncdb.adapter.UIHandler;

public final class FlurryManager {

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    public static final String FLURRY_PREMIUM_KEY = "YOUR_FLURRY_PREMIUM_KEY";

    /**
     * Becomes true at the getAndSet in startSession, before the agent calls, so a start that
     * throws still counts as started until endSession clears it.
     */
    private final AtomicBoolean sessionStarted = new AtomicBoolean();
    /**
     * Built from the package's numeric version code, or "0" when that lookup fails.
     */
    private final String versionName = String.valueOf(getVersionCode());

    FlurryManager() {
    }

    void startSession() {
        // Must run on the UI thread; logEvent and StatsManager post to it before calling here.
        UIHandler.assertUIThread();
        if (!sessionStarted.getAndSet(true)) {
            try {
                FlurryAgent.setCaptureUncaughtExceptions(false);
                FlurryAgent.setContinueSessionMillis(60 * 1000); // 1mn
                FlurryAgent.setVersionName(versionName);
                FlurryAgent.setLogEnabled(false);

                FlurryAgent.onStartSession(Touiteur.appContext);
            } catch (Throwable t) {
                TouiteurLog.e(FlurryManager.class, "Couldn't start Flurry", t);
            }
        }
    }

    void endSession() {
        if (sessionStarted.getAndSet(false)) {
            FlurryAgent.onEndSession(Touiteur.appContext);
        }
    }

    void logEvent(final String name, final Map<String, Object> eventData) {
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startSession();

                // events are sent in chunks of 10 parameters
                Map<String, String> eventPairs = new ArrayMap<>(10);
                int eventCount = 0;
                int totalEventCount = 0;
                for (String key : eventData.keySet()) {
                    eventPairs.put(key, String.valueOf(eventData.get(key)));
                    eventCount++;
                    // Each full batch of ten is logged under a numbered name, e.g. 23 parameters
                    // go out as name+"1" with 10, name+"2" with 10, then the remaining 3 under the
                    // plain name.
                    if (eventCount == 10) {
                        totalEventCount++;
                        if (totalEventCount != 0)
                            FlurryAgent.logEvent(name + totalEventCount, eventPairs);
                        else
                            FlurryAgent.logEvent(name, eventPairs);
                        // Starts a new batch instead of clearing the map just passed to the agent.
                        eventPairs = new ArrayMap<>(10);
                        eventCount = 0;
                    }
                }
                if (!eventPairs.isEmpty())
                    FlurryAgent.logEvent(name, eventPairs);
            }
        });
    }

    private static int getVersionCode() {
        PackageManager pm = Touiteur.appContext.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(Touiteur.appContext.getPackageName(), 0);
        } catch (Throwable e) {
            TouiteurLog.w(FlurryManager.class, "failed to get version for Flurry", e);
        }

        // Falls back to 0 when the package lookup threw.
        return pInfo != null ? pInfo.versionCode : 0;
    }

    void onActivityFrontChanged(Activity activity, boolean isFront) {
        if (isFront)
            startSession();
        else
            endSession();
    }
}
