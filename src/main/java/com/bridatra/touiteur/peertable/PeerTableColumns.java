/*
 * Names the peer_table table, its content URI and its columns as string constants, which the
 * cursor, content values and selection classes share. hasColumns reports whether a query
 * projection asks for at least one column other than the id, counting both bare names and
 * table-qualified ones such as peer_table.name.
 */
package com.bridatra.touiteur.peertable;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Columns for the {@code peer_table} table.
 */
public class PeerTableColumns implements BaseColumns {
    public static final String TABLE_NAME = "peer_table";
    public static final Uri CONTENT_URI = Uri.parse("content://com.bridatra.touiteur.peers/peer_table");

    public static final String _ID = BaseColumns._ID;

    public static final String NETWORK = "network";

    public static final String SCREEN = "screen";

    /**
     * Can be {@code null}.
     */
    public static final String NAME = "name";

    /**
     * Can be {@code null}.
     */
    public static final String AVATAR = "avatar";

    /**
     * Can be {@code null}.
     */
    public static final String FRESH = "fresh";

    public static final String DEFAULT_ORDER = TABLE_NAME + "." + _ID;

    // @formatter:off
    public static final String[] ALL_COLUMNS = new String[] {
            _ID,
            SCREEN,
            NETWORK,
            NAME,
            AVATAR,
            FRESH,
    };
    // @formatter:on

    public static boolean hasColumns(String[] projection) {
        // A null projection means all columns, so it counts as containing them.
        if (projection == null) return true;
        for (String c : projection) {
            // contains("." + column) matches table-qualified names, so "peer_table.screen" returns
            // true here. A projection of only "_id" matches none of these five checks and falls
            // through to false.
            if (SCREEN.equals(c) || c.contains("." + SCREEN)) return true;
            if (NETWORK.equals(c) || c.contains("." + NETWORK)) return true;
            if (NAME.equals(c) || c.contains("." + NAME)) return true;
            if (AVATAR.equals(c) || c.contains("." + AVATAR)) return true;
            if (FRESH.equals(c) || c.contains("." + FRESH)) return true;
        }
        return false;
    }
}
