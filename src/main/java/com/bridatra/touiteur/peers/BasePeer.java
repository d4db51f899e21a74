/*
 * Immutable identity of a peer: an id, a case-sensitive screen name and a network, copied once
 * from the public fields of a BasePeerBuilder. Equality and hashing use only the screen and
 * network, so two peers with different ids but the same screen on the same network are equal. The
 * builder also implements PeerIdentity, so it can stand in where an identity is expected before
 * anything is built.
 */
package com.bridatra.touiteur.peers;

public class BasePeer implements PeerIdentity {
    private final long peerId;
    private final String screen;
    private final NetworkType network;
    private final String screenLower;


    protected BasePeer(BasePeerBuilder builder) {
        this.peerId = builder.peerId;
        this.screen = builder.screen;
        this.network = builder.network;
        // Throws NullPointerException when the builder's screen is null.
        this.screenLower = builder.screen.toLowerCase();
    }

    @Override
    public final long getPeerId() {
        return peerId;
    }

    @Override
    public final String getScreen() {
        return screen;
    }

    @Override
    public final NetworkType getNetwork() {
        return network;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof PeerIdentity))
            return false;
        PeerIdentity ei = (PeerIdentity) obj;
        // The id is ignored, and any PeerIdentity, including a builder, can compare equal.
        return screen.equals(ei.getScreen()) && network == ei.getNetwork();
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Uses the same two fields as equals, which keeps equal peers hashing alike.
        result = result * 31 + screen.hashCode();
        result = result * 31 + network.hashCode();
        return result;
    }

    public static class BasePeerBuilder implements PeerIdentity {
        public long peerId;
        public String screen;
        public NetworkType network;
        public String screenLower;

        public BasePeerBuilder() {
        }

        /**
         * Unlike the BasePeer constructor, this tolerates a null screen and leaves screenLower
         * null.
         */
        public BasePeerBuilder(Peer peer) {
            this.peerId = peer.getPeerId();
            this.screen = peer.getScreen();
            this.network = peer.getNetwork();
            this.screenLower = null != peer.getScreen() ? peer.getScreen().toLowerCase() : null;
        }

        @Override
        public final long getPeerId() {
            return peerId;
        }

        @Override
        public final String getScreen() {
            return screen;
        }

        @Override
        public final NetworkType getNetwork() {
            return network;
        }
    }
}
