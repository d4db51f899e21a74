/*
 * Declares the measurement of one ad as one method per life cycle event, most of them taking the
 * player's volume as a string. The viewability thread and buckets manager are set from outside,
 * and getStatus reports the current state as a FlowStateDefinition.
 */
package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.FlowStateDefinition;

/**
 * The measurement of one ad, driven by the ad's life cycle events.
 */
public interface FlowManager {
    void setViewabilityThread(ViewabilityThread viewabilityThread);

    void setBucketsManager(BucketsManager bucketsManager);

    BucketsManager getBucketsManager();

    void load(String volume);

    void start(View adView, String volume);

    void mute(String volume);

    void stop();

    void paused(String volume);

    void resumed();

    void firstQuartile(String volume);

    void midpoint(String volume);

    void thirdQuartile(String volume);

    void complete(String volume);

    void volumeChange();

    void durationChange();

    void linearChange();

    void adImpression();

    FlowStateDefinition getStatus();
}
