/*
 * Immutable key of a peer_table row, created through its Builder, which requires screen and
 * network to be set. Equality and hashing use only screen and network, not the id. A key read back
 * from the database therefore equals one built before insertion with id 0. The Builder also
 * implements PeerTableKey, so it can be passed where a key is expected while it is still being
 * filled.
 */
package com.bridatra.touiteur.peertable;

import android.support.annotation.NonNull;

public class PeerTableKeyImpl implements PeerTableKey {

    private final long id;
    private final String screen;
    private final NetworkType network;

    protected PeerTableKeyImpl(Builder builder) {
        this.id = builder.id;
        this.screen = builder.screen;
        this.network = builder.network;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    @NonNull
    public String getScreen() {
        return screen;
    }

    @Override
    @NonNull
    public NetworkType getNetwork() {
        return network;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PeerTableKey)) return false;

        // Compares against any PeerTableKey, including a cursor or a builder. Network is compared
        // with == because enum constants are singletons. The screen comparison is case-sensitive.
        return screen.equals(((PeerTableKey) o).getScreen())
                && network == ((PeerTableKey) o).getNetwork();
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal keys get equal hashes: 31 * (31 * 17 +
        // screen hash) + network hash.
        int result = 17;
        result = 31 * result + screen.hashCode();
        result = 31 * result + network.hashCode();
        return result;
    }

    public static class Builder implements PeerTableKey {
        private long id;
        private String screen;
        private NetworkType network;

        public Builder() {
        }

        public Builder(PeerTableModel item) {
            this.id = item.getId();
            this.screen = item.getScreen();
            this.network = item.getNetwork();
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        @Override
        public long getId() {
            return this.id;
        }

        public Builder setScreen(@NonNull String screen) {
            this.screen = screen;
            return this;
        }

        @Override
        @NonNull
        public String getScreen() {
            return this.screen;
        }

        public Builder setNetwork(@NonNull NetworkType network) {
            this.network = network;
            return this;
        }

        @Override
        @NonNull
        public NetworkType getNetwork() {
            return this.network;
        }

        public PeerTableKeyImpl build() {
            // Rejects a missing screen or network before construction. Keys built here therefore
            // honour their @NonNull getters, and equals and hashCode never meet a null screen.
            if (this.screen == null) {
                throw new IllegalStateException("screen is a key and cannot be null");
            }
            if (this.network == null) {
                throw new IllegalStateException("network is a key and cannot be null");
            }
            return new PeerTableKeyImpl(this);
        }
    }
}
