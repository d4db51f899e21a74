/*
 * Content URI and column names of the peer table.
 */
package com.bridatra.touiteur.peers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PeersContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.bridatra.touiteur.peers/peer_table");
    /**
     * _ID comes from BaseColumns. These names match the columns PeerCursor reads and
     * PeerValuesBuilder writes.
     */
    public static final String[] COLUMNS = new String[] {
            _ID,
            "screen",
            "network",
            "name",
            "avatar",
            "fresh",
            "user_id",
            "screen_lower",
            "IS_VERIFIED",
            "IS_PROTECTED",
            "UPDATE_TIME"
    };
}
