package com.bridatra.touiteur.peertable;

/**
 * Basic model interface for the {@code peer_table} table.
 */
public interface PeerTableModel extends PeerTableKey, PeerTableValue {
}
