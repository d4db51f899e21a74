/*
 * Builds selections over peer_table by chaining where methods inherited from IdListBase, each
 * returning this.
 */
package com.bridatra.touiteur.peers;

import com.bridatra.touiteur.database.IdListBase;

public final class PeerQuery extends IdListBase<PeerQuery> {
    public PeerQuery() {
    }

    /**
     * Example: a peer with id 0 is matched by screen and network, while one with id 42 is matched
     * by _id = 42 alone.
     */
    public PeerQuery(PeerIdentity item) {
        if (item.getPeerId() <= 0L) {
            whereScreenIn(new String[] {item.getScreen()}).and().whereNetworkIn(new NetworkType[] {item.getNetwork()});
        } else {
            whereIn("peer_table._id", toObjects(new long[] {item.getPeerId()}));
        }
    }

    /**
     * Filter the query on the peers' {@link Peer#getScreen() screens}
     */
    public final PeerQuery whereScreenIn(String... screens) {
        // The cast passes the array as the varargs elements rather than as a single element.
        whereIn("screen", (Object[]) screens);
        return this;
    }

    public final PeerQuery whereUserIdIn(String... userIds) {
        whereIn("user_id", (Object[]) userIds);
        return this;
    }

    public final PeerQuery whereScreenIs(String... screens) {
        // Adds the same screen filter as whereScreenIn.
        whereIn("screen", screens);
        return this;
    }

    public final PeerQuery whereScreenStartsWith(String text) {
        whereStartsWith("screen", text);
        return this;
    }

    public final PeerQuery whereScreenNot(String... screens) {
        whereNotIn("screen", screens);
        return this;
    }

    /**
     * Filter the query on the peers' {@link Peer#getNetwork() networks}
     */
    public final PeerQuery whereNetworkIn(NetworkType... networks) {
        whereIn("network", networks);
        return this;
    }

    public final PeerQuery whereNameIn(String... names) {
        whereIn("name", names);
        return this;
    }
}
