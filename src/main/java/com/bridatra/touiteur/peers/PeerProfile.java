/*
 * Read-only profile fields of a peer, kept apart from its identity.
 */
package com.bridatra.touiteur.peers;

public interface PeerProfile {
    String getName();

    String getAvatar();

    Long getFresh();

    Long getUserId();

    boolean isVerified();

    boolean isProtected();

    long getUpdateTime();
}
