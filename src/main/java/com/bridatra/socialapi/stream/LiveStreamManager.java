package com.bridatra.socialapi.stream;

import com.bridatra.socialapi.SocialNetwork;

/**
 * Interface to control a {@link LiveStream}
 * @param <N>
 */
public interface LiveStreamManager<N extends SocialNetwork> {

    /**
     * @return whether the stream has been created or not for an account
     */
    public boolean isStreamCreated();

    /**
     * @return whether the stream is connected
     */
    public boolean isStreamConnected();

    /**
     * Start streaming for an account
     */
    public void startStreaming();

    /**
     * Stop the streaming for an account
     */
    public void stopStreaming();

    /**
     * Callers are expected to pair each push with a pop for the same type; implementations may
     * leave both empty.
     */
    void pushPendingDatabaseWork(int type);

    void popPendingDatabaseWork(int type, boolean forceRestartCatchup);

}
