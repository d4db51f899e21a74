package com.bridatra.touiteur.peers;

/**
 * Defines a person on the networks that we manage
 * Peers are identified by their {@link #getScreen()}, which is case sensitive, and their {@link #getNetwork()}
 */
public interface Peer extends PeerIdentity, PeerProfile {
}
