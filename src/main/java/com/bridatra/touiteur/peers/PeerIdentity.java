package com.bridatra.touiteur.peers;

import com.bridatra.touiteur.database.Model;

/**
 * Identify a {@link Peer}
 */
public interface PeerIdentity extends Model {
    /**
     * A value of 0 or below means the peer has no stored row yet, and PeerQuery then matches by
     * screen and network.
     */
    long getPeerId();

    /**
     * The screen name of the peer, case sensitive
     */
    String getScreen();

    NetworkType getNetwork();
}
