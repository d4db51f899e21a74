/*
 * Converts DM task entries to column values and back, and serves as the mapper the table uses for
 * writes and reads.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import android.content.ContentValues;

import com.bridatra.touiteur.database.ColumnCachingCursor;
import com.bridatra.touiteur.database.ItemMapper;
import com.bridatra.touiteur.database.Model;

public final class DMEntityConverter implements ItemMapper {

    @Override
    public final ContentValues toValues(Model model, boolean updateCase) {
        DMQueueEntry entry = (DMQueueEntry) model;
        // Passes the entry's own id so that an insert can keep an existing key.
        return new DMContentValues(entry.getId(), entry, updateCase).getValues();
    }

    @Override
    public final Model fromCursor(ColumnCachingCursor cursor) {
        DMCursor dmCursor = (DMCursor) cursor;
        // Copies the current row into a separate item, so the result stays valid after the cursor
        // moves.
        return new DMQueueItemImpl.DMQueueItemBuilder(dmCursor).build();
    }
}
