/*
 * Serves as the single access point to the DM task store. It builds the table once and hands row
 * conversion to the table's mapper. It also offers static save, delete and load helpers for the
 * background job. Loaded rows come back as DMQueueRecord objects that carry their database id, so
 * saving one later takes the update path instead of inserting.
 */
package com.bridatra.touiteur.loaders.dmbgloader;

import android.content.ContentValues;

import com.bridatra.touiteur.Touiteur;
import com.bridatra.touiteur.log.PlumeLog;

import java.util.ArrayList;
import java.util.List;

import org.calrevio.asyncdb.AsynchronousDatabase;
import org.calrevio.asyncdb.purge.DatabasePurgerMaxDate;

public final class DMDatabase extends AsynchronousDatabase {
    /**
     * Filled by the private constructor when INSTANCE is created during class initialization, so
     * the static helpers can use it. It has no initializer, so that value is not reset afterwards.
     */
    private static DMsTable table;

    public static final DMDatabase INSTANCE = new DMDatabase();

    @Override
    public final ContentValues getValuesFromData(Object o, boolean update) throws RuntimeException {
        DMQueueEntry peer = (DMQueueEntry) o;
        return table.itemHandler.mapper.toValues(peer, update);
    }

    public static DMDatabase getInstance() {
        return INSTANCE;
    }

    private DMDatabase() {
        super(DMDatabase.getTable(), "DBPeers", PlumeLog.getLogger());
        setPurgeHandler(new DatabasePurgerMaxDate(4000, 10, DMsColumns.TIMESTAMP, table));
    }

    private static DMsTable getTable() {
        Touiteur touiteur = Touiteur.appContext;
        if (table == null) table = new DMsTable(touiteur);
        return table;
    }

    public static boolean save(DMQueueEntry requestHolder) {
        // An id of -1 marks an unsaved entry, which is inserted, and any other id goes to
        // saveItem. An insert counts as success when addItem returns non-null.
        return requestHolder.getId() != -1 ? table.saveItem(requestHolder) : table.addItem(requestHolder) != null;
    }

    public static boolean deleteTask(DMQueueEntry requestHolder) {
        // Unsaved entries return false without touching the database, and a saved entry returns
        // true only if at least one row was deleted.
        return requestHolder.getId() != -1 && table.delete(requestHolder) > 0;
    }

    public static List<DMQueueItem> loadTasks(String account) {
        List<DMQueueItem> tasks = new ArrayList<>();
        // Selects the account's rows whose state is neither DONE nor IN_PROGRESS, in ascending id
        // order. The order clause names the table literally, so it must match the last path
        // segment of CONTENT_URI.
        DMCursor cursor = (DMCursor) table.queryItems(DMsColumns.PROJECTION, new DMsSelection(account), "dm_tasks_queue_table._id", null);
        if ((cursor != null) && cursor.moveToFirst()) {
            DMQueueRecord task = new DMQueueRecord(cursor.getTimestamp(), cursor.getStringValue(DMsColumns.ACCOUNT), cursor.getStringValue(DMsColumns.NEXT_CURSOR), cursor.getStatus());
            task.taskId = cursor.getId();
            tasks.add(task);
            while (cursor.moveToNext()) {
                task = new DMQueueRecord(cursor.getTimestamp(), cursor.getStringValue(DMsColumns.ACCOUNT), cursor.getStringValue(DMsColumns.NEXT_CURSOR), cursor.getStatus());
                task.taskId = cursor.getId();
                tasks.add(task);
            }
        }
        // The cursor is closed on every path, including an empty result.
        if ((cursor != null) && !cursor.isClosed()) cursor.close();
        return tasks;
    }
}
