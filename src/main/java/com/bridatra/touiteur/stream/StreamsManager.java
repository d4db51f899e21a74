/*
 * Minimal contract for registering stream data listeners and reading the aggregate connection
 * state.
 */
package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.SocialNetwork;

public interface StreamsManager<N extends SocialNetwork> {
    void addStreamDataListener(final StreamDataListener<N> listener);
    void delStreamDataListener(final StreamDataListener<N> listener);
    boolean isConnected();
}
