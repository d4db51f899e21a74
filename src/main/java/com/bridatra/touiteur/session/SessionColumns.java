/*
 * Names the session table, its two columns and the content URI used to reach it. The cursor,
 * selection, content-values and data-source classes all use these constants, so they agree on
 * column strings.
 */
package com.bridatra.touiteur.session;

import android.net.Uri;
import android.provider.BaseColumns;

public class SessionColumns implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.bridatra.touiteur.column_sessions/session");

    public static final String TABLE_NAME = "session";

    public static final String ID_COLUMN = "ID_COLUMN";

    /**
     * Hides BaseColumns._ID, so every use of _ID here, such as SessionCursor.getId and
     * SessionSelection.id, refers to ID_COLUMN rather than to a column named _id.
     */
    public static final String _ID = ID_COLUMN;

    public static final String COLBLOB = "COLBLOB";

    /* To make it easy to query all columns without explicitly listing each one. */
    public static final String[] ALL_COLUMNS = new String[] {
        ID_COLUMN,
        COLBLOB
    };

    public static final String DEFAULT_ORDER = "session.ID_COLUMN";

    /**
     * Returns true for a null projection, which stands for all columns. Otherwise it returns true
     * when any entry names a session column, either bare or table-qualified: {"session.COLBLOB"}
     * gives true and {"other"} gives false.
     */
    public static boolean hasColumns(String[] projection) {
        if (projection == null)
            return true;

        for (String c : projection) {
            if (ID_COLUMN.equals(c) || c.contains(".ID_COLUMN")
                    || COLBLOB.equals(c) || c.contains(".COLBLOB")) {
                return true;
            }
        }
        return false;
    }

}
