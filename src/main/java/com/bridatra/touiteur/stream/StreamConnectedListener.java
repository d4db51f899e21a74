/*
 * Receives connection-state changes from an AbstractStreamHandler.
 */
package com.bridatra.touiteur.stream;

import com.bridatra.socialapi.SocialNetwork;

public interface StreamConnectedListener<N extends SocialNetwork> {
    void onConnectionChanged(AbstractStreamHandler<N> source, boolean connected);
}
