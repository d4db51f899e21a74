/*
 * Wraps the Flurry session lifecycle and event logging behind the enabled switch. The started flag
 * makes session calls idempotent: startSession configures and opens Flurry only on the
 * false-to-true change, and endSession closes it only on true-to-false. logEvents posts to the UI
 * thread, opens a session if needed, then sends the values as strings in chunks of ten.
 */
package com.bridatra.touiteur.analytics;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.collection.ArrayMap;

import com.flurry.android.FlurryAgent;
import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calrevio.asyncdb.adapter.UIHandler;

final public class FlurryTracker {

    private final AtomicBoolean started = new AtomicBoolean();
    private final String versionName;

    public boolean enabled = false;

    FlurryTracker() {
        // The numeric version code is sent as the version name; it is 0 when the package lookup
        // fails.
        this.versionName = String.valueOf(getVersionCode());
    }

    final void startSession() {
        if(!FlurryTracker.this.enabled) return;
        // Must run on the UI thread; callers post to uiHandler before calling.
        UIHandler.assertUIThread();

        // getAndSet lets only the first call after an end configure and start Flurry; a failed
        // start still leaves started true.
        if (!started.getAndSet(true)) {
            try {
                FlurryAgent.setCaptureUncaughtExceptions(false);
                FlurryAgent.setContinueSessionMillis(60 * 1000);
                FlurryAgent.setVersionName(versionName);
                FlurryAgent.setLogEnabled(false);
                FlurryAgent.onStartSession(Touiteur.appContext);
            } catch (Throwable t) {
                PlumeLog.logError(FlurryTracker.class, "Couldn't start Flurry", t);
            }
        }
    }

    final void endSession() {
        // Does not check enabled, so a session opened earlier can still be closed after enabled is
        // cleared.
        if (started.getAndSet(false)) {
            FlurryAgent.onEndSession(Touiteur.appContext);
        }
    }

    final void logEvents(String event, final Map<String, Object> mapObjects) {
        if(!this.enabled) return;
        Touiteur.uiHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startSession();

                // split the specified map into chunks of 10 objects max
                int splitEventIndex = 0;
                Map<String, String> mapStrings = new ArrayMap<>(10);
                int counter = 0;
                for (String key : mapObjects.keySet()) {
                    mapStrings.put(key, String.valueOf(mapObjects.get(key)));

                    if (++counter == 10) {
                        splitEventIndex++;

                        if(FlurryAgent.isSessionActive()) {
                            FlurryAgent.logEvent(event + splitEventIndex, mapStrings);
                        } else if (FlurryAgent.isSessionActive()) {
                            FlurryAgent.logEvent(event, mapStrings);
                        }

                        counter = 0;
                        mapStrings = new ArrayMap<>(10);
                    }
                }
                // Entries left after the last full chunk of ten are sent under the plain event
                // name, only while a session is active.
                if (!mapStrings.isEmpty()) {
                    if (FlurryAgent.isSessionActive()) {
                        FlurryAgent.logEvent(event, mapStrings);
                    }
                }
            }
        });
    }

    /**
     * Lookup failures are logged as a warning and give 0 instead of throwing.
     */
    private static int getVersionCode() {
        final PackageManager packageManager = Touiteur.appContext.getPackageManager();
        PackageInfo packageInfo = null;

        try
        {
            packageInfo = packageManager.getPackageInfo(Touiteur.appContext.getPackageName(), 0);
        }
        catch (Throwable e)
        {
            PlumeLog.logWarning(FlurryTracker.class, "failed to get version for Flurry", e);
        }

        return packageInfo != null ? packageInfo.versionCode : 0;
    }

}
