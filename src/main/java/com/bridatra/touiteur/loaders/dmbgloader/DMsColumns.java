package com.bridatra.touiteur.loaders.dmbgloader;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names of the DM task queue table; CONTENT_URI's last path segment is the table name.
 */
public final class DMsColumns implements BaseColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.bridatra.touiteur.peers/dm_tasks_queue_table");

    /**
     * Columns's names
     * Name of the column containing the task timestamp.
     * <P>Type: INTEGER</P>
     */
    public static final String TIMESTAMP = "timestamp";
    /**
     * Account that receives DMs
     * <P>Type: TEXT</P>
     */
    public static final String ACCOUNT = "account";
    /**
     * Next cursor
     * <P>Type: TEXT</P>
     */
    public static final String NEXT_CURSOR = "next_cursor";
    /**
     * Task's state: new, in progress, done
     * <P>Type: INTEGER</P>
     */
    public static final String STATE = "state";

    /**
     * DMCursor reads values by column name, so this order only sets the numbering in the comments.
     */
    public static final String[] PROJECTION = {
            DMsColumns._ID,      //0
            DMsColumns.TIMESTAMP, //1
            DMsColumns.NEXT_CURSOR, //2
            DMsColumns.STATE, //3
            DMsColumns.ACCOUNT, // 4
    };
}
