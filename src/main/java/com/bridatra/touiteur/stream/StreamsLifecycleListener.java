package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.SocialNetwork;

/**
 * Observer of a manager's streams being attached or detached and of the combined connection state.
 */
public interface StreamsLifecycleListener<N extends SocialNetwork> {
    /** streams are attached to a manager */
    void onStreamsAttached(StreamsManager<N> uiStream);

    /** streams are detached from a manager */
    void onStreamsDetached(StreamsManager<N> uiStream);

    /** connection has been established */
    void onStreamsConnected();

    /** connection has been lost and not recovered yet */
    void onStreamsDisconnected();

    /** streams have started connecting */
    void onStreamsConnecting();
}
