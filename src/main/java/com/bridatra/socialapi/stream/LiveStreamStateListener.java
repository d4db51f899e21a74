package com.bridatra.socialapi.stream;

import com.bridatra.socialapi.SocialNetwork;

/**
 * Managers implement this to follow their own stream and also fan the events out to registered
 * listeners.
 */
public interface LiveStreamStateListener<N extends SocialNetwork> {

    /**
     * Method called when the stream is stopped
     * @param stream finished stream
     */
    void onStreamFinished(LiveStream<N> stream);

    /**
     * Method called when the stream state changes
     * @param stream stream changing state
     * @param isConnected whether the stream is connected
     */
    void onStreamStateChanged(LiveStream<N> stream, boolean isConnected);

}
