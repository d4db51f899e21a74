/*
 * Claims the outbox rows that are ready to run and hands them to a listener on the UI thread. It
 * selects rows not claimed in the last five minutes whose last attempt is at least 30 s old,
 * stamps each one with the current time in DATE, and collects the items whose stamp succeeded.
 * Rows that fail to decode are deleted through the data source.
 */
package com.bridatra.touiteur.outbox;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.AsynchronousDbHelper;
import org.calrevio.asyncdb.AsynchronousDbOperation;
import org.calrevio.asyncdb.InvalidDbEntry;

final class OutemQueueOperation implements AsynchronousDbOperation {

	final OutboxDatabase outbox;
	final OutboxDatabase.OutemsListener listener;

	OutemQueueOperation(OutboxDatabase db, OutboxDatabase.OutemsListener listener) {
		this.outbox = db;
		this.listener = listener;
	}

	@Override
	public void runInMemoryDbOperation(AsynchronousDbHelper<?, ?> helper) {
		long fiveMinutesAgo = System.currentTimeMillis() - 300000L;
		Cursor c = null;
		try {
			long tripDelay = System.currentTimeMillis() - OutboxDatabase.OUTBOX_TRIP_DELAY;
			// With now = 1,000,000 ms: DATE < 700,000 and LAST_ATTEMPT <= 970,000; a fresh row
			// (DATE 0, LAST_ATTEMPT -1) qualifies. Rows are taken oldest id first.
			c = OutboxDatabase.dataSource.query(null, OutboxDatabase.OUTBOX_DATE + " < ? AND "+OutboxDatabase.OUTBOX_LAST_ATTEMPT+" <= ?", new String[] {String.valueOf(fiveMinutesAgo),String.valueOf(tripDelay)}, null, null, OutboxDatabase.OUTBOX_OUTEMID+" asc", null);
			final List<Outem<?>> outems = new ArrayList<>(c.getCount());
			while (c.moveToNext()) {
				Outem<?> item = null;
                try {
                    item = (Outem<?>) OutboxDatabase.elementHandler.cursorToItem(c);
                    ContentValues values = new ContentValues(1);
                    // Stamping DATE claims the row, so runs within the next five minutes skip it.
                    values.put(OutboxDatabase.OUTBOX_DATE, System.currentTimeMillis());
                    if (outbox.directUpdate(item, values)) {
                        // Guards against adding an equal item twice to the list handed to the
                        // listener.
                        if (!outems.contains(item)) {
                            outems.add(item);
                        }
                    } else {
                        // the start date could not be set, remove the item from the queue
                        PlumeLog.logError(OutboxDatabase.class, "Impossible to mark a start date for " + item + ", deleting it", new IllegalStateException());
                        // An item that cannot be claimed is removed rather than left to be picked
                        // up again.
                        outbox.scheduleRemoveOperation(item);
                    }
                } catch (InvalidDbEntry ide) {
                    // The Bogus entry thrown by cursorToItem identifies the row to delete; a
                    // failed delete is only logged.
                    if (!OutboxDatabase.dataSource.deleteInvalidEntry(ide.getInvalidEntry())) {
                        PlumeLog.logError(OutboxDatabase.class, "Impossible to delete bogus outbox item "+item, new IllegalStateException());
                    }
                }
			}

			// The listener runs on the UI thread after the cursor is closed, and receives an empty
			// list when no row qualified.
			Touiteur.uiHandler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onOutemsLoaded(outems);
				}
			});
		} finally {
			if (c != null)
				c.close();
		}
	}
}
