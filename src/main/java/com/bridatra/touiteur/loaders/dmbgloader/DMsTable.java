/*
 * Binds the DM task table to its database helper and handler. The chain is built as converter,
 * then selection mapper, then data source. Every query cursor is wrapped as a DMCursor, so rows
 * read as queue entries.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import android.content.Context;
import android.database.Cursor;

import com.bridatra.touiteur.database.ItemDataSource;
import com.bridatra.touiteur.database.ItemHandler;
import com.bridatra.touiteur.database.ItemMapper;

public final class DMsTable extends ItemDataSource {
    public DMsTable(Context context) {
        this(context, new DMEntityConverter());
    }

    private DMsTable(Context context, ItemMapper<DMQueueEntry, DMCursor> mapper)  {
        this(context, new DMsSelectionMapper(mapper));
    }

    private DMsTable(Context context, ItemHandler<DMQueueEntry, DMCursor, DMsSelection> itemHandler) {
        // The table name from CONTENT_URI and the file name match those that DMsDatabaseHelper
        // uses.
        super(context, DMsDatabaseHelper.getInstance(context), DMsColumns.CONTENT_URI.getLastPathSegment(),
                "dmtasks.sqlite", itemHandler);
    }

    @Override
    public final Cursor wrapCursor(Cursor cursor) {
        return new DMCursor(cursor);
    }
}
