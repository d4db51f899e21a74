/*
 * Gives whole session models a data source over a local SQLite database: the
 * SessionColumns.TABLE_NAME table in the file columnSession2.sqlite, opened through
 * DBColumnSessionsSQLiteOpenHelper. The constructors chain like the content-provider variant, from
 * the default SessionDatabaseSerializer to a SessionDatabaseModelHandler and then the base class.
 * SessionSqliteMapDataSource names the same helper, table and file, so both classes read and write
 * the same rows.
 */
package com.bridatra.touiteur.session;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridatra.touiteur.DBColumnSessionsSQLiteOpenHelper;
import com.bridatra.touiteur.base.AbstractSqliteDataSource;
import com.bridatra.touiteur.base.DatabaseModelHandler;
import com.bridatra.touiteur.base.DatabaseSerializer;

public class SessionSqliteDataSource extends AbstractSqliteDataSource<SessionModel, SessionCursor, SessionSelection> {
    public SessionSqliteDataSource(@NonNull Context context) {
        this(context, new SessionDatabaseSerializer());
    }

    public SessionSqliteDataSource(@NonNull Context context, DatabaseSerializer<SessionModel, SessionCursor> serializer) {
        this(context, new SessionDatabaseModelHandler(serializer));
    }

    public SessionSqliteDataSource(@NonNull Context context, @NonNull DatabaseModelHandler<SessionModel, SessionCursor, SessionSelection> databaseModelHandler) {
        super(context, DBColumnSessionsSQLiteOpenHelper.getInstance(context), SessionColumns.TABLE_NAME, "columnSession2.sqlite", databaseModelHandler);
    }

    @Override
    public SessionCursor wrapCursor(Cursor cursor) {
        return new SessionCursor(cursor);
    }
}
