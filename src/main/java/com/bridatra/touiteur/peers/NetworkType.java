package com.bridatra.touiteur.peers;

/**
 * The network a {@link Peer} belongs to
 */
public enum NetworkType {
    /**
     * The stored network column holds the ordinal, so constants must not be reordered or inserted
     * before existing ones.
     */
    UNKNOWN,
    TWITTER,
    FACEBOOK;
}
